/*
 * Stand-in for the maker's object-framework library torn.omea, which cannot be had.
 * Written from the calls of this project; not the original library.
 */
package torn.omea.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import torn.omea.framework.errors.OmeaException;

/**
 * The parts calls are made of, and the way they travel between DefaultClient and DefaultServer:
 * each message is one Java-serialized object, written as its length (4 bytes) and its bytes.
 * <ul>
 * <li>client: Authorization(credentials), first on every connection; the host answers as to a call
 * of id 0: Part(CONFIRMATION) and End, or End with the refusal;</li>
 * <li>client: Request(call id, service name, request);</li>
 * <li>host: Part(call id, part) for each part said, then End(call id, error or null).</li>
 * </ul>
 */
public final class CallParts {
	/**
	 * The part saying that a request was carried out and has no other answer. It stays the same
	 * object after travelling, so it can be compared with ==.
	 */
	public static final Object CONFIRMATION = new Confirmation();

	private CallParts() {
	}

	private static final class Confirmation implements Serializable {
		private static final long serialVersionUID = 1L;

		private Object readResolve() {
			return CONFIRMATION;
		}

		public String toString() {
			return "CONFIRMATION";
		}
	}

	static final class Authorization implements Serializable {
		private static final long serialVersionUID = 1L;
		final Object credentials;

		Authorization(Object credentials) {
			this.credentials = credentials;
		}
	}

	static final class Request implements Serializable {
		private static final long serialVersionUID = 1L;
		final long callId;
		final String service;
		final Object body;

		Request(long callId, String service, Object body) {
			this.callId = callId;
			this.service = service;
			this.body = body;
		}
	}

	static final class Part implements Serializable {
		private static final long serialVersionUID = 1L;
		final long callId;
		final Object body;

		Part(long callId, Object body) {
			this.callId = callId;
			this.body = body;
		}
	}

	static final class End implements Serializable {
		private static final long serialVersionUID = 1L;
		final long callId;
		final Throwable error;

		End(long callId, Throwable error) {
			this.callId = callId;
			this.error = error;
		}
	}

	/**
	 * Serializes the message; IOException (e.g. NotSerializableException) before anything is
	 * written when it cannot be.
	 */
	static byte[] serialize(Object message) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(message);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Writes the message. A Part or End that cannot be serialized is replaced by an End carrying
	 * an OmeaException that says so.
	 */
	static void write(DataOutputStream out, Object message) throws IOException {
		byte[] data;
		try {
			data = serialize(message);
		} catch (IOException e) {
			if (message instanceof Part) data = serialize(new End(((Part) message).callId, new OmeaException("The answer cannot be sent: " + e)));
			else if (message instanceof End) data = serialize(new End(((End) message).callId, new OmeaException("The error cannot be sent: " + ((End) message).error + " (" + e + ")")));
			else throw e;
		}
		synchronized (out) {
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}

	/**
	 * Reads the next message; EOFException when the other side closed the connection.
	 */
	static Object read(DataInputStream in) throws IOException, ClassNotFoundException {
		int length = in.readInt();
		if (length < 0) throw new IOException("Wrong message length " + length);
		byte[] data = new byte[length];
		in.readFully(data);
		ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return objects.readObject();
		} finally {
			objects.close();
		}
	}
}
