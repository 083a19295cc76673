/*
 * Ad-serving endpoint with three actions chosen by _Action: "draw" picks an ad from a rotator,
 * "view" shows a given ad, and "open" records a click and redirects to the ad's target link. Each
 * request first checks that the instance is enabled and verifies the query-string checksum, then
 * uses the SQL connector named by _Connector for all reads and writes. "view" and "draw" update
 * counters in AD_ADS and a row in AD_LOG inside one transaction, then stream the ad's AD_MEDIA
 * content with a Last-Modified check. Failures during the dispatch are logged and answered with
 * status 404.
 */
package html;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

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
import palio.connectors.SQLConnectable;
import palio.pelements.PMedia;

public class ads extends HttpServlet
	{
		private static final long serialVersionUID = -3202147168185842974L;

	
		/**
		 * Overriding service sends every HTTP method through the same dispatch.
		 */
		protected final void service(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException 
			{
				request.setCharacterEncoding(PalioConfig.getCharset());
				
				String InstanceName = ValidParameterReader.getParameter(request, "_Instance");
				// The thread name carries the instance and client address while the request runs
				// and is set back to a fixed name at the end of the method.
				Thread.currentThread().setName("jPALIO - "+InstanceName+" - html.ads - "+request.getRemoteAddr());
				Instance _instance = PalioServer.getInstance(InstanceName);
				try
					{
						if (run.instanceEnabled(_instance, request))
							{
								/* check for valid checksum */
								Utils.HTTPverifyCheckSum(_instance, request.getQueryString());
								
								/* getting connector name */
								String ConnectionName = ValidParameterReader.getParameter(request, "_Connector");
								// The cast requires the named connector to be an SQLConnectable;
								// otherwise the resulting ClassCastException falls into the
								// Throwable handler below.
								SQLConnectable _conn = (SQLConnectable)_instance.getConnector(ConnectionName);
								
								/* dispatching on the requested action */
								String _Action = ValidParameterReader.getParameter(request, "_Action");
								if ("open".equals(_Action))
									{
										actionOpen(_conn, request, response);
									}
								else if ("draw".equals(_Action))
									{
										actionDraw(_conn, request, _instance, ConnectionName, response);
									}
								else if ("view".equals(_Action))
									{
										actionView(_conn, request, _instance, ConnectionName, response);
									}
								else
									throw new PalioException(404, "unknown action");
							}
						else
							response.setStatus(404);							
					}
				catch (PalioException e)
					{
						Logger.error(_instance, "html.media: "+e.toString());
						response.setStatus(404);
					}
				catch (Throwable e)
					{
						// This also covers the NumberFormatException that Long.parseLong throws
						// for a missing or non-numeric _AdID, _LogID or _RotatorID.
						response.setStatus(404);
						Logger.error(_instance, "html.media: "+e.toString());
					}
				Thread.currentThread().setName("Empty-html.ads");
			}
	

	/********************************************************
	 * ACTION VIEW
	 * logs a view of the ad given by _AdID under _LogID
	 * and sends its media back to the browser
	 ********************************************************/
	private void actionView(SQLConnectable _conn, HttpServletRequest request, Instance _instance, String ConnectionName, HttpServletResponse response)
	throws PalioException, IOException
		{
			/* reading ad data id and log id from a parameter */
			Long adID = Long.parseLong(ValidParameterReader.getParameter(request,"_AdID"));
			// readLine yields one row with columns in select order: [0] ID, [1] VIEW_COUNT, [2]
			// MAX_VIEW_COUNT, [3] MEDIA_ID; only ads with STATUS 'A' are read.
			Object[] adRecord = _conn.readLine("select ID,VIEW_COUNT,MAX_VIEW_COUNT,MEDIA_ID from AD_ADS where ID=? and STATUS='A'", new Object[]{adID});
			
			/* incresing view count and date*/
			Long logID = Long.parseLong(ValidParameterReader.getParameter(request,"_LogID"));
			// Counters are updated before the media is loaded, so a view is recorded even when the
			// answer turns out to be 304.
			updateOnView(_conn, adRecord, logID, request.getRemoteAddr());

			/* sending data back to buffer */
			PMedia _media = new PMedia(_instance, ConnectionName, "AD_MEDIA", "ID", null,null,"MIME_TYPE","LAST_UPDATED","DOC_SIZE","CONTENT", (Long)adRecord[3]);								
			
			
			// getDateHeader returns -1 when the header is absent, which never equals a real
			// timestamp, so the body is sent; otherwise a match must be exact to the millisecond.
			long lastModifiedSince = request.getDateHeader("If-Modified-Since");
			long lastModified = _media.getLastUpdated().getTime();
			if (lastModified != lastModifiedSince)
				{
					// The text/html type is only a default; the media's own MIME type replaces it
					// when one is stored.
					response.setContentType("text/html; charset="+PalioConfig.getCharset());
					response.setDateHeader("Last-Modified", lastModified);
					response.setHeader("Content-disposition", "inline");
					if (_media.getMimeType()!=null)
						response.setContentType(_media.getMimeType());
					// A stored size of zero or less leaves Content-Length unset.
					if (_media.getSize()>0)
						response.setContentLength((int)_media.getSize());

					ServletOutputStream _out = response.getOutputStream();
					try
						{
							_out.write(_media.getContent());
						}
					catch (IOException _e)
						{
						}
					finally
						{
							_out.close();
						}
				}
			else
				response.setStatus(304); /* not modifed */									

		}
	
	/* updates the data */
	private void updateOnView(SQLConnectable _conn, Object[] adRecord, Long logID, String IPnumber)
	throws PalioException
		{
			// Indexes follow the select in actionView; a null MAX_VIEW_COUNT becomes
			// Long.MAX_VALUE, which means no view limit.
			long views = (Long)adRecord[1];
			long maxViews = (adRecord[2]!=null)?(Long)adRecord[2]:Long.MAX_VALUE;
			_conn.transactionStart();
			try
				{
					/* incrementing data */
					Date nw = new Date();
					// Example: VIEW_COUNT 9 and MAX_VIEW_COUNT 10 give 9+1 >= 10, so this view
					// sets STATUS to 'B', stamps BLOCKED and resets VIEW_COUNT to 0, while
					// ALL_VIEW_COUNT still grows by one.
					if (views + 1 >= maxViews)
						_conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=0,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1,STATUS='B',BLOCKED=? where ID=?", new Object[]{nw, nw, adRecord[0]});
					else
						_conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=VIEW_COUNT+1,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1 where ID=?", new Object[]{nw, adRecord[0]});
					// The same timestamp is written to the ad and to the log row named by _LogID,
					// together with the client IP.
					_conn.write("update AD_LOG set VIEWED=?,IP_NUMBER=? where ID=?",new Object[]{nw,IPnumber,logID});
					_conn.commit();
				}
			catch (PalioException _ex)
				{
					// The rollback undoes any update already written; the code is set to 500
					// before rethrowing, although service answers 404 for every PalioException.
					_conn.rollback();
					_ex.setCode(500);
					throw _ex;
				}
			finally
				{
					// transactionStop runs on both the commit and the rollback path, pairing each
					// transactionStart.
					_conn.transactionStop();
				}
			
		}
	
	
	/********************************************************
	 * ACTION OPEN
	 * this action sould be registered on a opened link
	 ********************************************************/
	private void actionOpen(SQLConnectable _conn, HttpServletRequest request, HttpServletResponse response)
	throws PalioException, IOException
		{
			/* reading log id from a parameter */
			Long logID = Long.parseLong(ValidParameterReader.getParameter(request,"_LogID"));
			// The log row is joined to its ad, giving [0] the ad ID and [1] TARGET_LINK.
			Object[] adRecord = _conn.readLine("select A.ID,A.TARGET_LINK from AD_ADS A, AD_LOG L where A.ID=L.AD_ID and L.ID=?", new Object[]{logID});
			
			// Counting comes first, so if the update throws, no redirect is sent.
			updateOnOpen(_conn, adRecord, logID);

			/* redirecting */
			response.sendRedirect((String)adRecord[1]);
		}
	
	/* updates the data */
	private void updateOnOpen(SQLConnectable _conn, Object[] adRecord, Long logID)
	throws PalioException
		{
			_conn.transactionStart();
			try
				{
					Date nw = new Date();
					_conn.write("update AD_ADS set LAST_OPENED=?,OPEN_COUNT=OPEN_COUNT+1 where ID=?", new Object[]{nw,adRecord[0]});
					_conn.write("update AD_LOG set OPENED=? where ID=?",new Object[]{nw,logID});
					_conn.commit();
				}
			catch (PalioException _ex)
				{
					_conn.rollback();
					_ex.setCode(500);
					throw _ex;
				}
			finally
				{
					_conn.transactionStop();
				}
			
		}
	
	
	/********************************************************
	 * ACTION DRAW
	 * it gets ad from the rotator given by _RotatorID,
	 * sends it back to the browser and logs the view
	 * under _LogID
	 ********************************************************/
	private void actionDraw(SQLConnectable _conn, HttpServletRequest request, Instance _instance, String ConnectionName, HttpServletResponse response)
	throws PalioException, IOException
		{
			/* reading rotator id */
			Long rotatorID = Long.parseLong(ValidParameterReader.getParameter(request,"_RotatorID"));

			// drawAd rows carry WEIGHT at index 1, so the other columns sit one place later than
			// in actionView: VIEW_COUNT at 2, MAX_VIEW_COUNT at 3, MEDIA_ID at 4.
			Object[] adRecord = drawAd(_conn, rotatorID);
			
			/* incresing view count and date*/
			Long logID = Long.parseLong(ValidParameterReader.getParameter(request,"_LogID"));
			updateOnDraw(_conn, adRecord, logID, request.getRemoteAddr());

			/* sending data back to buffer */
			PMedia _media = new PMedia(_instance, ConnectionName, "AD_MEDIA", "ID", null, null, "MIME_TYPE", "LAST_UPDATED", "DOC_SIZE", "CONTENT", (Long)adRecord[4]);								
			
			
			long lastModifiedSince = request.getDateHeader("If-Modified-Since");
			long lastModified = _media.getLastUpdated().getTime();
			if (lastModified != lastModifiedSince)
				{
					response.setContentType("text/html; charset="+PalioConfig.getCharset());
					response.setDateHeader("Last-Modified", lastModified);
					response.setHeader("Content-disposition", "inline");
					if (_media.getMimeType()!=null)
						response.setContentType(_media.getMimeType());
					if (_media.getSize()>0)
						response.setContentLength((int)_media.getSize());

					ServletOutputStream _out = response.getOutputStream();
					try
						{
							_out.write(_media.getContent());
						}
					catch (IOException _e)
						{
						}
					finally
						{
							_out.close();
						}
				}
			else
				response.setStatus(304); /* not modifed */				
		}
	
	/* updates the data */
	private void updateOnDraw(SQLConnectable _conn, Object[] adRecord, Long logID, String IPnumber)
	throws PalioException
		{
			// The same limit logic as updateOnView, read at the shifted drawAd indexes.
			long views = (Long)adRecord[2];
			long maxViews = (adRecord[3]!=null)?(Long)adRecord[3]:Long.MAX_VALUE;
			_conn.transactionStart();
			try
				{
					/* incrementing data */
					Date nw = new Date();
					if (views + 1 >= maxViews)
						_conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=0,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1,STATUS='B',BLOCKED=? where ID=?", new Object[]{nw, nw, adRecord[0]});
					else
						_conn.write("update AD_ADS set LAST_VIEWED=?,VIEW_COUNT=VIEW_COUNT+1,ALL_VIEW_COUNT=ALL_VIEW_COUNT+1 where ID=?", new Object[]{nw, adRecord[0]});
					// Unlike a view, the log row also gets AD_ID, because the ad is only chosen
					// during this request.
					_conn.write("update AD_LOG set AD_ID=?,VIEWED=?,IP_NUMBER=? where ID=?",new Object[]{adRecord[0],nw,IPnumber,logID});
					_conn.commit();
				}
			catch (PalioException _ex)
				{
					_conn.rollback();
					_ex.setCode(500);
					throw _ex;
				}
			finally
				{
					_conn.transactionStop();
				}
			
		}
	
	/* draw an ad from rotator */
	private Object[] drawAd(SQLConnectable _conn, Long rotatorID)
	throws PalioException
		{
			// The rotator's TYPE selects the strategy: "S" rotates by least recent view, "D" draws
			// at random by weight.
			Object[] rotatorRow = _conn.readLine("select TYPE from AD_ROTATORS where ID="+rotatorID);
			// Rows come sorted by LAST_VIEWED and readLine returns a single row, so the ad with
			// the oldest LAST_VIEWED is chosen.
			if ("S".equals(rotatorRow[0])) /* select from list, take the one viewed longest ago */
				return _conn.readLine("select ID,"+ //0
						                  "WEIGHT,"+ //1
						                  "VIEW_COUNT,"+ //2
						                  "MAX_VIEW_COUNT,"+ //3
						                  "MEDIA_ID from AD_ADS where ROTATOR_ID=? and STATUS='A' order by LAST_VIEWED",new Object[]{rotatorID});
			else if ("D".equals(rotatorRow[0])) /* weighted random select */
				{
					LinkedList <Object[]> adList = _conn.read("select ID,"+ //0
											                  "WEIGHT,"+ //1
											                  "VIEW_COUNT,"+ //2
											                  "MAX_VIEW_COUNT,"+ //3
											                  "MEDIA_ID from AD_ADS where ROTATOR_ID=? and STATUS='A'",new Object[]{rotatorID});
					if (adList.size()==0)
						return null; /* no single ad with STATUS=='A' in rotator */
					
					// The first loop sums the weights; a random value in [0, total) is then
					// reduced by each weight in list order until it goes negative. Example:
					// weights 3, 1, 6 give total 10; a draw of 5 becomes 2, then 1, then -5, so
					// the third ad is chosen. Each ad's chance is weight/total.
					int weight = 0;
					Object[] ad = null;
					Iterator <Object[]> iterator = adList.iterator();
					while (iterator.hasNext())
						{
							ad = iterator.next();
							weight+=(Long)ad[1];
						}
					weight = new Random().nextInt(weight);
					iterator = adList.iterator();
					while (iterator.hasNext())
						{
							ad = iterator.next();
							weight-=(Long)ad[1];
							if (weight<0)
								return ad;
						}			
					// When all weights are positive the random value is below the total, so the
					// second loop always returns.
					return null; /* this line willn't happen */
				}
			else
				throw new PalioException(500,"unknown rotator type");
		}
	}
