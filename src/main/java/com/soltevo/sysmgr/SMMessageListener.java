package com.soltevo.sysmgr;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A listener class that listens to a local socket for messages from System Manager client.
 */
public class SMMessageListener extends Thread {

	/**
	 * Raw IP bytes as InetAddress.getByAddress expects: 4 for IPv4, 16 for IPv6.
	 */
	private byte[] hostAddress;
	private static final String BOOT_STRAPPER_CLIENT_CONNECTED_MESSAGE = "Client Connected"; //$NON-NLS-1$
	private static final String BOOT_STRAPPER_SHUTDOWN_MESSAGE = "Shutdown"; //$NON-NLS-1$
	private ServerSocket serverSocket;
	private int listenerPort;
	private volatile boolean isShutdownSequenceActive;
	private volatile SMShutdownSequence activeShutDownSequence;
	private volatile boolean hasClientConnected;

	private static final int SHUTDOWN_GRACE_PERIOD = 5000;
	/**
	 * 5 * 60 * 1000 = 300000 ms, i.e. five minutes for the first client to connect.
	 */
	private static final int INITIAL_CONNECTION_WAIT_PERIOD = 5 * 60 * 1000;

	/**
	 * Constructs an instance of the listener on the given address
	 * @param hostAddress the address the listener binds to
	 */
	public SMMessageListener(byte[] hostAddress) {
		this.hostAddress = hostAddress;
		this.serverSocket = null;
		this.listenerPort = 0;
		this.isShutdownSequenceActive = false;
		this.activeShutDownSequence = null;
		this.hasClientConnected = false;
		// Runs in the constructor so getListenerPort returns a real port before start() is called.
		dryRun();
	}

	public int getListenerPort() {
		return listenerPort;
	}

	/**
	 * The service will do one dry run before starting actual listening. The dry run will be done
	 *  to obtain a free localhost port
	 */
	private void dryRun() {
		ServerSocket dryRunSocket = null;

		try {
			dryRunSocket = new ServerSocket();

			// Port 0 lets the OS choose a free port. The port is recorded and released, and run()
			// binds that number again; if this fails listenerPort stays 0.
			dryRunSocket.bind(new InetSocketAddress(InetAddress.getByAddress(hostAddress), listenerPort));
			listenerPort = dryRunSocket.getLocalPort();
			dryRunSocket.close();
		} catch (Exception anyE) {
			//do nothing
		}
	}

	/**
	 * The method listens to the port for connections.
	 * The client either connects to send a command to shut down or connects to keep the service alive.
	 * Both of these operations are non blocking.
	 */
	@Override
	public void run() {
		// Each connection carries one message of up to 512 bytes. Client Connected cancels a
		// pending shutdown, Shutdown starts one, and other text is ignored. The loop ends when
		// accept throws, which stopListening causes by closing the socket.
		Socket clientRequest = null;
		byte[] receiveBuffer = new byte[512];

		SMLogger.logMessage("Waiting for incoming messages"); //$NON-NLS-1$
		//Create a server socket
		//bind the server to the default port.
		try {
			serverSocket = new ServerSocket();
			serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(hostAddress), listenerPort));
		} catch(Exception anyE) {
			// On bind failure the thread ends here and the initial wait thread is never started.
			return;
		}

		//start the initial connection wait thread
		new SMInitialConnectionWaitSequence(this).start();
		while(true) {
			clientRequest = null;
			try {
				//Accept an incoming connection
				clientRequest = serverSocket.accept();
			} catch (Exception anyE) {
				//Do nothing
				break; //complete the listening loop
			}

			//get the data from the socket
			hasClientConnected = true;
			// A fresh zeroed buffer per message, so the trailing zero bytes of a short read are
			// removed by trim() below.
			receiveBuffer = new byte[512];
			try {
				InputStream inputStream = clientRequest.getInputStream();
				inputStream.read(receiveBuffer, 0, 512);
				clientRequest.close();
			} catch (Exception anyE) {
				try {
					clientRequest.close();
				} catch (Exception closeE) {
					//Already closed
				}
				continue; //Ignore message and continue listening.
			}

			String msg = new String(receiveBuffer).trim();
			if (msg.equals(BOOT_STRAPPER_CLIENT_CONNECTED_MESSAGE)) {
				//we received a client connection
				SMLogger.logMessage("Received new client connection message"); //$NON-NLS-1$
				// Clearing the flag alone makes a pending shutdown abort after its sleep; the
				// interrupt only ends that sleep early.
				isShutdownSequenceActive = false;
				if (activeShutDownSequence != null) {
					activeShutDownSequence.interrupt();
					activeShutDownSequence = null;
				}
			} else if (msg.equals(BOOT_STRAPPER_SHUTDOWN_MESSAGE)) {
				//it must be the shutdown signal
				SMLogger.logMessage("Received shutdown message. Initiating shutdown sequence"); //$NON-NLS-1$
				isShutdownSequenceActive = true;
				//start a shutdown thread
				if (activeShutDownSequence == null) {
					// A repeated Shutdown while one is pending does not restart the grace period.
					activeShutDownSequence = new SMShutdownSequence(this);
					activeShutDownSequence.start();
				}
			}
		}
	}

	/**
	 * Stops the listener service by closing the attached server socket.
	 */
	private void stopListening() {
		//Kill the main listening thread
		try {
			// Called from the shutdown and initial-wait threads. Closing makes the blocked
			// accept() throw, which ends run().
			if (!serverSocket.isClosed()) {
				serverSocket.close();
				SMLogger.logMessage("Listener stopped"); //$NON-NLS-1$
			}
		} catch(Exception anyE) {
			//do nothing
		}
	}

	/**
	 * Represents the shutdown sequence.
	 * If a new client connection gets received during the shutdown sequence, the sequence will be aborted. And if not, a sequence complete 
	 * signal will be sent to the main listening thread.
	 */
	private class SMShutdownSequence extends Thread {

		private SMMessageListener smMessageListener;

		/**
		 * Creates an instance of the shutdown thread to handle shutdown of one client.
		 * @param smMessageListener reference to listener service object.
		 */
		public SMShutdownSequence(SMMessageListener smMessageListener) {
			this.smMessageListener = smMessageListener;
		}

		@Override
		public void run() {
			SMLogger.logMessage("Entering shutdown sequence."); //$NON-NLS-1$
			try {
				Thread.sleep(SHUTDOWN_GRACE_PERIOD);
			} catch (Exception anyE) {
				//do nothing
			}
			// The flag is checked after the grace period, so a Client Connected message during the
			// wait cancels the shutdown, and so does a newer sequence taking its place.
			if (smMessageListener.isShutdownSequenceActive
					&& smMessageListener.activeShutDownSequence == this) {
				smMessageListener.stopListening();
				SMLogger.logMessage("Shutdown completed"); //$NON-NLS-1$
			} else {
				SMLogger.logMessage("Shutdown aborted"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Represents the initial connection wait sequence where listener waits for some time for any connections.
	 * If no connection is received still after sometime, the service will aborted.
	 */
	private class SMInitialConnectionWaitSequence extends Thread {

		private SMMessageListener smMessageListener;

		/**
		 * Creates an instance of the connection wait thread.
		 * @param smMessageListener reference to listener service object.
		 */
		public SMInitialConnectionWaitSequence(SMMessageListener smMessageListener) {
			this.smMessageListener = smMessageListener;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(INITIAL_CONNECTION_WAIT_PERIOD);
			} catch (Exception anyE) {
				//do nothing
			}

			//check if any client has connected and if did not kill the service
			if (!hasClientConnected) {
				// hasClientConnected is set by any accepted connection, whatever message it
				// carries.
				SMLogger.logMessage("No client connections received in the initial listen window. Shutting down."); //$NON-NLS-1$
				smMessageListener.stopListening();
			}
		}
	}
}
