package palio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes text files, creating the missing parent directories.
 */
public class FileStorage {

	private FileStorage() {
	}

	/**
	 * Writes the text to the file in UTF-8, replacing its content. A null text gives an empty file.
	 *
	 * @throws IOException when a directory or the file cannot be created or written
	 */
	public static void writeToFile(File file, String text) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Cannot create directory " + dir.getPath());
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			if (text != null) {
				writer.write(text);
			}
		} finally {
			writer.close();
		}
	}
}
