package palio.compiler.groovy;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import palio.Current;
import palio.Instance;

/**
 * Replacement of System.out that sends what a thread prints while it runs Groovy code
 * (between startRedirection and stopRedirection, which may nest) to the writer, or failing that
 * the output stream, of the thread's Current; everything else goes to the System.out it
 * replaced.
 */
public class SystemOutputDispatcher extends PrintStream {

	private final PrintStream original;

	/** Nesting depth of redirection of each thread. */
	private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	public SystemOutputDispatcher() {
		this(System.out);
	}

	private SystemOutputDispatcher(PrintStream original) {
		super(original, true);
		this.original = original;
	}

	/** Redirects the output of this thread; installs the dispatcher as System.out. */
	public void startRedirection() {
		depth.get()[0]++;
		if (System.out != this) {
			synchronized (SystemOutputDispatcher.class) {
				if (System.out != this)
					System.setOut(this);
			}
		}
	}

	/** Ends one level of redirection of this thread. */
	public void stopRedirection() {
		int[] d = depth.get();
		if (d[0] > 0)
			d[0]--;
	}

	/** PrintWriter or OutputStream this thread prints to now, or null for the original stream. */
	private Object target() {
		if (depth.get()[0] == 0)
			return null;
		Current current = Instance.getCurrent();
		if (current == null)
			return null;
		if (current.getWriter() != null)
			return current.getWriter();
		return current.getOutputStream();
	}

	@Override
	public void write(int b) {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		Object target = target();
		if (target instanceof PrintWriter) {
			// the print methods encode in the default charset
			((PrintWriter) target).write(new String(buf, off, len, Charset.defaultCharset()));
		} else if (target instanceof OutputStream) {
			try {
				((OutputStream) target).write(buf, off, len);
			} catch (IOException e) {
				setError();
			}
		} else {
			original.write(buf, off, len);
		}
	}

	@Override
	public void flush() {
		// the page's output is flushed by its request, not line by line
		if (target() == null)
			original.flush();
	}
}
