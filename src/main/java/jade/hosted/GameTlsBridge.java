/*
 * Bridges game clients on a loopback port to a remote TLS server, starting one worker per accepted
 * connection for client-to-server traffic and one receiver thread for server-to-client traffic.
 * prepare builds a static shared bridge, plus a private one when the authenticated session names a
 * private endpoint, and resetAll tears both down. Each connection records the bridge's generation
 * when it is accepted and checks it at every step; reset or close bumps it and closes every
 * tracked socket, so stale connections stop. When the online extension is on, a registered
 * OnlineObserver hears about connects, player updates and disconnects.
 */
package jade.hosted;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class GameTlsBridge implements Closeable {
	/**
	 * prepare makes the shared bridge listen on loopback CLIENT_PORT and connect to TLS_PORT on
	 * the origin's host.
	 */
	public static final int CLIENT_PORT = 33410, TLS_PORT = 3341;
	/**
	 * Volatile because forward and reset read it without the class lock that observeOnline does
	 * not take.
	 */
	private static volatile OnlineObserver onlineObserver;

	interface OnlineObserver {
		void connected(long connection);
		void update(long connection, boolean selected, int players);
		void disconnected(long connection);
	}
	/**
	 * Read and replaced only inside static synchronized methods, so the class lock guards both.
	 */
	private static GameTlsBridge shared, privateShared;
	/**
	 * Eight threads and a queue of eight: a ninth waiting task makes execute throw
	 * RejectedExecutionException, which accept and forward both handle by closing the connection.
	 */
	private static final ExecutorService workers = pool("jade-game-tls");
	private static final ExecutorService receivers = pool("jade-game-receive");
	/**
	 * reset passes its socket closes here, so they run on a fresh daemon thread instead of the
	 * thread holding the bridge lock.
	 */
	static Executor closer = new Executor() {
		public void execute(Runnable task) {
			launch(task, "jade-game-close");
		}
	};
	/**
	 * Shared by all bridges and starts at 1, so 0 can mean "no connection" in
	 * openCredentialsConnection.
	 */
	private static final AtomicLong connectionIds = new AtomicLong();
	private boolean closed;
	/**
	 * Guarded by this; reset increments it, which turns every connection accepted earlier into a
	 * stale one.
	 */
	private long generation;
	/**
	 * Account and ticket of the latest private connection that finished its handshake; cleared
	 * when that connection ends or on reset.
	 */
	private String[] openCredentials;
	private long openCredentialsConnection;
	/**
	 * Every socket of a live connection, guarded by this, so reset can close them all at once.
	 */
	private final Set<Socket> sockets = new HashSet<Socket>();
	/**
	 * Caps live connections at four; an accepted socket beyond that is closed at once.
	 */
	private final Semaphore slots = new Semaphore(4);
	private final String host;
	private final int remotePort;
	private final boolean onlineExtension;
	private final String sourceAccount, sourceTicket;
	private final CredentialsExchange credentialsExchange;
	private final ServerSocket listener;
	private final Thread acceptor;

	static void observeOnline(OnlineObserver observer) {
		onlineObserver = observer;
	}

	interface CredentialsExchange {
		String exchange() throws IOException;
	}
	GameTlsBridge(String host, int localPort, int remotePort,
			boolean onlineExtension, String sourceAccount, String sourceTicket,
			CredentialsExchange credentialsExchange) throws IOException {
		this.host = host;
		this.remotePort = remotePort;
		this.onlineExtension = onlineExtension;
		this.sourceAccount = sourceAccount;
		this.sourceTicket = sourceTicket;
		this.credentialsExchange = credentialsExchange;
		listener = new ServerSocket();
		try {
			listener.bind(new InetSocketAddress(
					InetAddress.getByName("127.0.0.1"), localPort), 4);
		} catch (IOException error) { quietClose(listener); throw error; }
		acceptor = launch(new Runnable() { public void run() { accept(); } },
				"jade-game-listener");
	}

	static synchronized void prepare(final String origin,
			final HostedRealmSession session) throws IOException {
		resetAll();
		if (session == null || !session.active()
				|| !origin.equals(session.origin))
			throw new IOException("Authenticated session required");
		URL url = new URL(origin);
		if (!url.getProtocol().equals("https") || url.getUserInfo() != null
				|| url.getHost().length() == 0)
			throw new IOException("HTTPS required");
		try {
			shared = new GameTlsBridge(url.getHost(), CLIENT_PORT,
					TLS_PORT, true);
			if (session.privateEndpoint != null)
				privateShared = new GameTlsBridge(
						session.privateEndpoint.host,
						session.privateEndpoint.localPort,
						session.privateEndpoint.tlsPort, true,
						session.accountId, session.token,
						new CredentialsExchange() {
					public String exchange() throws IOException {
						return session.exchangeCredentials();
					}
				});
		} catch (IOException error) { resetAll(); throw error; }
	}

	static synchronized String[] privateCredentials() {
		return privateShared == null ? null : privateShared.openCredentials();
	}

	/**
	 * Returns a copy, so callers cannot change the stored pair.
	 */
	synchronized String[] openCredentials() {
		return openCredentials == null ? null : openCredentials.clone();
	}

	public static synchronized void resetAll() {
		if (shared != null) shared.close();
		if (privateShared != null) privateShared.close();
		// A closed port is free only once its accept thread has left accept(), so the next
		// prepare can bind it again.
		await(shared); await(privateShared);
		shared = null; privateShared = null;
	}

	/**
	 * Waits at most one second per bridge; if interrupted, it restores the interrupt flag instead
	 * of throwing.
	 */
	private static void await(GameTlsBridge bridge) {
		if (bridge != null) try { bridge.acceptor.join(1000); }
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	GameTlsBridge(String host, int localPort, int remotePort)
			throws IOException {
		this(host, localPort, remotePort, false);
	}

	GameTlsBridge(String host, int localPort, int remotePort,
			boolean onlineExtension) throws IOException {
		this(host, localPort, remotePort, onlineExtension, null, null, null);
	}

	int port() { return listener.getLocalPort(); }

	private static Thread launch(Runnable task, String name) {
		Thread thread = new Thread(task, name); thread.setDaemon(true);
		thread.start(); return thread;
	}

	private static ExecutorService pool(final String name) {
		return new ThreadPoolExecutor(8, 8, 30, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(8), new ThreadFactory() {
			public Thread newThread(Runnable task) {
				Thread thread = new Thread(task, name);
				thread.setDaemon(true);
				return thread;
			}
		}, new ThreadPoolExecutor.AbortPolicy());
	}

	/**
	 * Runs until the listener closes. A slot is taken before the lock, then the generation, closed
	 * flag, id and tracking are handled together. If the pool rejects the task, the socket,
	 * tracking and slot are undone. An accept failure while the listener is open closes the whole
	 * bridge, which ends the loop.
	 */
	private void accept() {
		while (!listener.isClosed()) {
			try {
				final Socket local = listener.accept();
				if (!slots.tryAcquire()) { local.close(); continue; }
				final long epoch; final long connection;
				synchronized (this) {
					epoch = generation;
					if (closed) { local.close(); slots.release(); continue; }
					connection = connectionIds
							.incrementAndGet();
					sockets.add(local);
				}
				try {
					workers.execute(new Runnable() {
						public void run() {
							forward(local, epoch, connection);
						}
					});
				} catch (RejectedExecutionException error) {
					quietClose(local);
					synchronized (this) { sockets.remove(local); }
					slots.release();
				}
			} catch (IOException error) { if (!listener.isClosed()) close(); }
		}
	}

	/**
	 * Checked under the same lock that reset uses to empty sockets, so each new socket is either
	 * in the set reset closes or closed here.
	 */
	private synchronized boolean track(Socket socket, long epoch) {
		if (closed || generation != epoch) { quietClose(socket);
			return false; }
		sockets.add(socket); return true;
	}

	private synchronized boolean active(long expected) {
		return !closed && generation == expected;
	}

	/**
	 * Steps in order: optional credential exchange, tracked TCP connect, TLS handshake, publishing
	 * the connection, receiver thread start, then the client-to-server copy on this thread.
	 */
	private void forward(final Socket local, final long epoch,
			final long connection) {
		final Socket plainSocket = new Socket();
		final OnlineObserver observer = onlineExtension ? onlineObserver
				: null;
		SSLSocket tlsSocket = null;
		try {
			if (!active(epoch)) return;
			String account = null, ticket = null;
			// Credentials arrive as account and ticket separated by a tab, for example "a\tb"
			// gives account "a" and ticket "b"; the -1 limit keeps empty fields.
			if (credentialsExchange != null) {
				String credentials = credentialsExchange.exchange();
				// The exchange can block, so the generation is checked again before connecting.
				if (!active(epoch)) return;
				if (!HostedRealmClient.validCredentials(credentials))
					throw new IOException("Private authorization failed");
				String[] parts = credentials.split("\t", -1);
				account = parts[0]; ticket = parts[1];
			}
			// Tracked before connecting, so a reset can close it during the connect's wait of up
			// to 8000 ms.
			if (!track(plainSocket, epoch)) return;
			plainSocket.connect(
					new InetSocketAddress(host, remotePort), 8000);
			// autoClose true makes closing the TLS socket also close plainSocket.
			tlsSocket = (SSLSocket) ((SSLSocketFactory)
					SSLSocketFactory.getDefault()).createSocket(
					plainSocket, host, remotePort, true);
			if (!track(tlsSocket, epoch)) return;
			// The 10 s read timeout covers only the handshake; it is cleared afterwards so idle
			// game sessions are not cut off.
			tlsSocket.setSoTimeout(10000);
			tlsSocket.setTcpNoDelay(true);
			local.setTcpNoDelay(true);
			SSLParameters parameters = tlsSocket.getSSLParameters();
			boolean hostnameBound = true;
			// Looked up by reflection; where the method is missing, hostnameBound switches on the
			// manual check after the handshake.
			try {
				SSLParameters.class.getMethod(
						"setEndpointIdentificationAlgorithm", String.class)
						.invoke(parameters, "HTTPS");
				tlsSocket.setSSLParameters(parameters);
			} catch (NoSuchMethodException ignored) { hostnameBound = false; }
			tlsSocket.startHandshake();
			// Verify the hostname manually where endpoint identification is unavailable.
			if (!hostnameBound && !HttpsURLConnection.getDefaultHostnameVerifier()
					.verify(host, tlsSocket.getSession()))
				throw new SSLPeerUnverifiedException(
						"Game server hostname mismatch");
			tlsSocket.setSoTimeout(0);
			final SSLSocket upstream = tlsSocket;
			// Held so a reset cannot fall between the generation check and announcing the
			// connection or publishing its credentials.
			synchronized (this) {
				if (!active(epoch)) return;
				if (observer != null) observer.connected(connection);
				if (ticket != null) {
					openCredentials = new String[] { account, ticket };
					openCredentialsConnection = connection;
				}
			}
			// When the server side ends, both sockets are closed, which also ends the client-side
			// copy running on this thread.
			receivers.execute(new Runnable() { public void run() {
				try {
					if (active(epoch))
						if (onlineExtension) OnlinePlayerProtocol.copyServer(
								upstream.getInputStream(),
								local.getOutputStream(),
								new OnlinePlayerProtocol.Listener() {
							public void update(boolean selected, int players) {
								// Uses the bridge lock and a generation check, so the observer
								// gets no updates after a reset.
								synchronized (GameTlsBridge.this) {
									if (active(epoch) && observer != null)
										observer.update(connection, selected, players);
								}
							}
						});
						else copy(upstream.getInputStream(), local.getOutputStream());
				} catch (IOException ignored) { }
				finally { quietClose(local); quietClose(upstream);
					if (observer != null) observer.disconnected(connection); }
			} });
			// Private bridges pass the client's traffic through RealmLoginProtocol with the source
			// and exchanged credentials; online bridges use OnlinePlayerProtocol; others copy
			// bytes unchanged.
			if (credentialsExchange != null)
				RealmLoginProtocol.copyClient(local.getInputStream(),
						tlsSocket.getOutputStream(), sourceAccount,
						sourceTicket, account, ticket);
			else if (onlineExtension) OnlinePlayerProtocol.copyClient(
					local.getInputStream(), tlsSocket.getOutputStream());
			else copy(local.getInputStream(), tlsSocket.getOutputStream());
		} catch (Exception ignored) { }
		finally {
			quietClose(local); quietClose(tlsSocket); quietClose(plainSocket);
			if (observer != null) observer.disconnected(connection);
			synchronized (this) {
				sockets.remove(local); sockets.remove(tlsSocket);
				sockets.remove(plainSocket);
				// Clears the credentials only if this connection published them, so a newer
				// connection's pair stays.
				if (openCredentialsConnection == connection) {
					openCredentials = null; openCredentialsConnection = 0;
				}
			}
			// Released once per forward call, matching the slot that accept took.
			slots.release();
		}
	}

	private static void copy(InputStream input, OutputStream output)
			throws IOException {
		// Each chunk is flushed at once, so small game packets are not held in a buffer.
		byte[] buffer = new byte[16384];
		for (int count; (count = input.read(buffer)) != -1;) {
			output.write(buffer, 0, count); output.flush();
		}
	}

	/**
	 * Stale connections see the new generation at their next check; the sockets are closed on the
	 * closer's thread.
	 */
	synchronized void reset() {
		generation++;
		OnlineObserver observer = onlineExtension ? onlineObserver : null;
		if (observer != null) { // synthetic connect/disconnect pair under a fresh id
			long connection = connectionIds.incrementAndGet();
			observer.connected(connection);
			observer.disconnected(connection);
		}
		final List<Socket> open = new ArrayList<Socket>(sockets);
		sockets.clear();
		if (!open.isEmpty())
			closer.execute(new Runnable() { public void run() {
				for (Socket socket : open) quietClose(socket);
			} });
		openCredentials = null; openCredentialsConnection = 0;
	}

	/**
	 * Closing the listener makes accept() throw, so its loop sees the closed socket and exits.
	 */
	public synchronized void close() {
		closed = true; quietClose(listener); reset();
	}

	private static void quietClose(Closeable closeable) {
		if (closeable != null) try { closeable.close(); }
		catch (IOException ignored) {}
	}
}
