/*
 * Streams one stored media record, or its thumbnail, over HTTP. service reads _Instance,
 * _Connector, _ID, _Thumb and _AsAttachment and answers a disabled instance with 403. Otherwise it
 * checks the query-string checksum and builds a PMedia lookup against either the thumbnail table
 * or the main media table. The record's last-update time drives Last-Modified and the 304 answer.
 * Its file name, MIME type, size and bytes set the remaining headers and the body.
 */
package html;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.config.PalioConfig;
import palio.pelements.PMedia;

/**
 * It is used to display inline media file or download it from server.
 */

public final class wmedia extends HttpServlet {

    private static final long serialVersionUID = -3023936827871436800L;

    protected final void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding(PalioConfig.getCharset());
        String asAttachmentParam = ValidParameterReader.getParameter(request, "_AsAttachment");
        // Taken before any check so the finally can close it on every path, including 403, 304 and
        // 404.
        ServletOutputStream out = response.getOutputStream();

        String instanceName = ValidParameterReader.getParameter(request, "_Instance");
        // The finally resets this name, so a pooled thread does not keep it after the request.
        Thread.currentThread().setName("jPALIO - " + instanceName + " - html.wmmedia - " + request.getRemoteAddr());
        Instance instance = PalioServer.getInstance(instanceName);
        try {
            String connectorName = ValidParameterReader.getParameter(request, "_Connector");
            // A missing or non-numeric _ID throws NumberFormatException, which the catch below
            // also answers with 404.
            Long ID = Long.valueOf(ValidParameterReader.getParameter(request, "_ID"));
            if (!run.instanceEnabled(instance, request)) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            } else {
                //Verify checksum
                Utils.HTTPverifyCheckSum(instance, request.getQueryString());
                // Boolean.valueOf treats only "true" (any case) as a thumbnail request; absent or
                // other values use W_MEDIA. The connector defaults to "data" when _Connector is
                // missing. The thumbnail branch passes the literal 'thumb.img' where the main
                // branch passes M.FILE_NAME. The main branch resolves the MIME type through a
                // subquery on P_MIME_TYPES.
                PMedia media = Boolean.valueOf(ValidParameterReader.getParameter(request, "_Thumb")) ?
                        new PMedia(instance, connectorName != null ? connectorName : "data", "W_MEDIA_THUMBNAILS", "ID",
                                "'thumb.img'", null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT", ID)
                        : new PMedia(instance, connectorName != null ? connectorName : "data", "W_MEDIA M", "M.ID", "M.FILE_NAME", null,
                        "(select VALUE from P_MIME_TYPES where ID=M.P_MIME_TYPE_ID)", "LAST_UPDATED", "DOC_SIZE", "CONTENT", ID);
                long lastModifiedSince = request.getDateHeader("If-Modified-Since");
                long lastModified = media.getLastUpdated().getTime();
                // Unlike the script servlet, the times are compared to the exact millisecond, with
                // no rounding to seconds.
                if (lastModified == lastModifiedSince) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED); //304 - no need to return header, because it is not modified.
                    return;
                }
                response.setDateHeader("Last-Modified", lastModified);
                // An explicit _AsAttachment overrides the record's own setting. parseBoolean makes
                // any value other than "true" (any case) mean inline.
                boolean asAttachment = asAttachmentParam == null ? media.asAttachment() : Boolean.parseBoolean(asAttachmentParam);
                String attachment = asAttachment ? "attachment" : "inline";

                if (media.getFileName() == null)
                    response.setHeader("Content-disposition", attachment);
                else
                    response.setHeader("Content-disposition", attachment + "; filename=\"" + media.getFileName() + "\"");

                if (media.getMimeType() != null)
                    response.setContentType(media.getMimeType() + "; charset=" + PalioConfig.getCharset());

                // A size of zero or less leaves Content-Length unset.
                if (media.getSize() > 0)
                    response.setContentLength((int) media.getSize());

                out.write(media.getContent());
                out.flush();
            }
        } catch (PalioException | NumberFormatException e) {
            // Lookup and checksum errors, and a missing or non-numeric _ID, are logged with the
            // query string and answered with 404.
            Logger.error(instance, "html.wmedia: " + e.toString() + " - " + request.getQueryString());
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } finally {
            Thread.currentThread().setName("Empty-html.wmedia");
            out.close();
        }
    }
}
