/*
 * Serves stored media items through the StaticResourceServlet base. getStaticResource takes the
 * instance from the first path-info segment or from _Instance, and getMedia builds a PMedia from
 * one of three sources: a code encoded in the path, a media ID, or a table description chosen by
 * _Option. Unless the media is marked as needing no checksum, the request's checksum is verified.
 * The result is turned into a StaticResource carrying file name, MIME type, modification time,
 * size, content and attachment flag. Errors are written as error pages and the method then returns
 * null.
 */
package html;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.modules.Newser;
import palio.pelements.PMedia;

/** picture from media*/
public final class media extends StaticResourceServlet
	{
		/* reads the media described by the request parameters */
		private PMedia getMedia(Instance _instance, HttpServletRequest request)
		throws PalioException
			{
				String Option = ValidParameterReader.getParameter(request, "_Option");
				String ID = ValidParameterReader.getParameter(request, "_ID");
				/* /media/<instance>/<folders>/<name>.<ext>, the form Media.simpleUrl writes */
				String path = request.getPathInfo();
				PMedia _media = null;
				try
					{
						if (path != null)
							{
								/* the medium's code: the folders and the file name after the instance, joined by dots */
								_media = _instance.getMedia(_instance.getElementByCodeCache().getMedia(path.split("/", 3)[2].replace('/', '.')));
							}
						else if (Option.equals("Palio"))
							{
								/* look for picture in MEDIA schema or buffer */
								_media = _instance.getMedia(Long.valueOf(ID));
							}
						else 
							{
								String _ConnectionName = ValidParameterReader.getParameter(request, "_Connector");
								if (Option.equals("NewserImage"))
									{
										// The Newser options read fixed column names from n_images
										// or n_media; without _Connector they use the newser
										// module's default connector.
										_media = new PMedia(_instance, (_ConnectionName!=null)?_ConnectionName:((Newser)_instance.getModule("newser")).getDefaultConnector(), 
																		"n_images", 
																		"ID", 
																		"SOURCE", 
																		null,
																		"MIME_TYPE", 
																		"LAST_UPDATED", 
																		"DOC_SIZE", 
																		"CONTENT", 
																		Long.valueOf(ID));
									}
								else if (Option.equals("NewserMedia"))
									{
										_media = new PMedia(_instance, (_ConnectionName!=null)?_ConnectionName:((Newser)_instance.getModule("newser")).getDefaultConnector(), 
																		"n_media", 
																		"ID", 
																		"SOURCE", 
																		null,
																		"MIME_TYPE", 
																		"LAST_UPDATED", 
																		"DOC_SIZE", 
																		"CONTENT", 
																		Long.valueOf(ID));
									}
								else if (Option.equals("Thumbnail"))
									{
										 // For Thumbnail the table and column names come from
										 // request parameters, along with width, height, quality
										 // and interpolation type for the scaled image.
										 _media = new PMedia(_instance, 
										 										 _ConnectionName, 
										 										 ValidParameterReader.getParameter(request, "_tableName"), 
										 										 ValidParameterReader.getParameter(request, "_colID"), 
										 										 ValidParameterReader.getParameter(request, "_colFileName"), 
										 										 ValidParameterReader.getParameter(request, "_colAsAttachment"), 
										 										 ValidParameterReader.getParameter(request, "_colMimeType"), 
										 										 ValidParameterReader.getParameter(request, "_colLastUpdated"), 
										 										 ValidParameterReader.getParameter(request, "_colSize"), 
										 										 ValidParameterReader.getParameter(request, "_colContent"), 
										                     Long.valueOf(ID),
										                     Long.valueOf(ValidParameterReader.getParameter(request, "_width")),
										                     Long.valueOf(ValidParameterReader.getParameter(request, "_height")),
										                     Long.valueOf(ValidParameterReader.getParameter(request, "_quality")),
										                     Long.valueOf(ValidParameterReader.getParameter(request, "_interpolationType")));
									}
								else if (Option.equals("Other"))
									{
										 _media = new PMedia(_instance, 
										 										 _ConnectionName, 
										 										 ValidParameterReader.getParameter(request, "_tableName"), 
										 										 ValidParameterReader.getParameter(request, "_colID"), 
										 										 ValidParameterReader.getParameter(request, "_colFileName"), 
										 										 ValidParameterReader.getParameter(request, "_colAsAttachment"), 
										 										 ValidParameterReader.getParameter(request, "_colMimeType"), 
										 										 ValidParameterReader.getParameter(request, "_colLastUpdated"), 
										 										 ValidParameterReader.getParameter(request, "_colSize"), 
										 										 ValidParameterReader.getParameter(request, "_colContent"), 
										                     Long.valueOf(ID));
									}
								else if (Option.equals("OtherString"))
									{
										 // OtherString passes _ID as a String instead of parsing
										 // it, for tables whose keys are not numeric.
										 _media = new PMedia(_instance, 
										 										 _ConnectionName, 
										 										 ValidParameterReader.getParameter(request, "_tableName"), 
										 										 ValidParameterReader.getParameter(request, "_colID"), 
										 										 ValidParameterReader.getParameter(request, "_colFileName"), 
										 										 ValidParameterReader.getParameter(request, "_colAsAttachment"), 
										 										 ValidParameterReader.getParameter(request, "_colMimeType"), 
										 										 ValidParameterReader.getParameter(request, "_colLastUpdated"), 
										 										 ValidParameterReader.getParameter(request, "_colSize"), 
										 										 ValidParameterReader.getParameter(request, "_colContent"), 
										                     ID);
									}

							}
					}
				catch (Throwable e)
					{
						// Any failure while building the media, including a bad number in _ID, is
						// only logged with the query string and leaves _media null, so the caller
						// returns null.
						Logger.error(_instance, "html.media: "+e.toString()+" - "+request.getQueryString());
					}
				
				// In the path form the checked string is the path, a "?", then the query string,
				// so the path is covered by the checksum too.
				if (_media!=null && !_media.getNoChecksum())
					/* verifying checksum of the query string (after the path in the simple form) */
					Utils.HTTPverifyCheckSum(_instance, path == null ? request.getQueryString() : path + "?" + request.getQueryString());
				
				return _media;
			}
		

		@Override
		protected StaticResource getStaticResource(HttpServletRequest request, HttpServletResponse response)
		throws IOException
			{
				// Clears the base class's serveNotFound flag for this request.
				serveNotFound = false;
				request.setCharacterEncoding(PalioConfig.getCharset());
				
				String FILENAME = ValidParameterReader.getParameter(request, "_FileName");
				String ASATCHMT = ValidParameterReader.getParameter(request, "_AsAttachment");
				// For path info "/shop/img/logo.png", splitting on "/" with limit 3 gives "shop"
				// as the instance name.
				String InstanceName = request.getPathInfo() == null ? ValidParameterReader.getParameter(request, "_Instance") : request.getPathInfo().split("/", 3)[1];
				
				Thread.currentThread().setName("jPALIO - "+InstanceName+" - html.media - "+request.getRemoteAddr());
				Instance _instance = PalioServer.getInstance(InstanceName);
				try
					{
						if (run.instanceEnabled(_instance, request))
							{
								PMedia _media = getMedia(_instance, request);
								if (_media!=null)
									{
										// _FileName and _AsAttachment override the media's own
										// values; Boolean.parseBoolean treats anything other than
										// "true", in any case, as inline.
										String filename = FILENAME==null?_media.getFileName():FILENAME;
										// Without a stored update time, the current time is used,
										// so every response carries a fresh Last-Modified.
										long lastModified = _media.getLastUpdated()!=null?_media.getLastUpdated().getTime():System.currentTimeMillis();
										boolean asAttachment = ASATCHMT==null?_media.asAttachment():Boolean.parseBoolean(ASATCHMT);
										// A stored size of zero is replaced by the length of the
										// content array.
										long size = _media.getSize()==0?_media.getContent().length:_media.getSize();
										
										return new StaticResource(filename, _media.getMimeType(), lastModified, size, new ByteArrayInputStream(_media.getContent()), asAttachment);										
									}
								// Null here means getMedia found nothing or hit an error it had
								// already logged.
								return null;
							}
						else
							{
								// For a disabled instance the error page is written here and null
								// is returned at the end.
								run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance")+InstanceName);
							}
					}
				catch (PalioException ex)
					{
						Logger.error(_instance, "html.media: "+ex.toString()+" - "+request.getQueryString());
						// Errors such as a failed checksum verification become an error page
						// carrying the exception's code.
						run.mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), ex.getCode(), null);
					}
				finally
					{
						Thread.currentThread().setName("Empty-html.media");
					}
				
				return null;
			}
	}
