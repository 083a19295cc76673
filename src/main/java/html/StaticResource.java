package html;

import java.io.InputStream;

/**
 * A resource served by StaticResourceServlet: its name, type, modification time, length and content.
 */
public class StaticResource
	{
		private final String name;
		private final String mimeType;
		private final long lastModified;
		private final long size;
		private final InputStream inputStream;
		private final boolean asAttachment;

		/**
		 * @param name file name sent in Content-Disposition (may be null)
		 * @param mimeType content type; null lets the servlet guess it from the name
		 * @param lastModified modification time in milliseconds, 0 or less when unknown
		 * @param size length in bytes, negative when unknown
		 * @param inputStream content; closed by the servlet
		 * @param asAttachment true to offer the resource as a download
		 */
		public StaticResource(String name, String mimeType, long lastModified, long size, InputStream inputStream, boolean asAttachment)
			{
				this.name = name;
				this.mimeType = mimeType;
				this.lastModified = lastModified;
				this.size = size;
				this.inputStream = inputStream;
				this.asAttachment = asAttachment;
			}

		/**
		 * A resource shown inline.
		 */
		public StaticResource(String name, String mimeType, long lastModified, long size, InputStream inputStream)
			{
				this(name, mimeType, lastModified, size, inputStream, false);
			}

		public String getName()
			{
				return name;
			}

		public String getMimeType()
			{
				return mimeType;
			}

		public long getLastModified()
			{
				return lastModified;
			}

		public long getSize()
			{
				return size;
			}

		public InputStream getInputStream()
			{
				return inputStream;
			}

		public boolean isAsAttachment()
			{
				return asAttachment;
			}
	}
