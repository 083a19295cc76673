/*
 * Holds one media item (file name, MIME information, timestamp, size and raw bytes), built either
 * from values passed in or by reading a single database row through a SQL connector. The shorter
 * constructors delegate to fuller ones, passing false for the attachment and checksum flags or
 * null for the attachment column, and the thumbnail constructors first load the row and then
 * replace its bytes. Serialization writes the fields by hand and leaves out the instance, so
 * setInstance must be called after deserializing before getMimeType can resolve a mimeTypeID.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLConnectable;
import palio.modules.Util;

public final class PMedia implements Serializable, PElement {
  private static final long serialVersionUID = 6462623873249216616L;
  
  private Instance instance;
  private Long ID;
  private Long typeID;
  private Long mimeTypeID;
  private String name;
  private String fileName;
  private String mimeType;
  private String description;
  private Date lastUpdated;
  private long size;
  private byte[] content;
  /**
   * Set only by deserialization in this class; otherwise it stays false and is written out as
   * such.
   */
  private boolean hasContent = false;
  private boolean asAttachment = false;
  private boolean noChecksum = false;
  
  /**
   * Create Palio Media Object 
   * @param instance - Vortal instance where media located
   * @param ID
   * @param typeID
   * @param mimeTypeID
   * @param name
   * @param fileName
   * @param lastUpdated
   * @param size
   * @param content
   * @param description - detailed description
   */
  public PMedia(Instance instance, Long ID, Long typeID, Long mimeTypeID, String name, String fileName, Date lastUpdated, Long size, byte[] content, String description){
  	// Delegates with asAttachment and noChecksum both false; the mimeType string stays null, so
  	// the MIME type comes only from mimeTypeID.
  	this(instance, ID, typeID, mimeTypeID, name, fileName, false, lastUpdated, size, content, description, false);
  }

  /**
   * Create Palio Media Object 
   * @param instance - Vortal instance where media located
   * @param ID
   * @param typeID
   * @param mimeTypeID
   * @param name
   * @param fileName
   * @param asAttachment -- is  this an attachment
   * @param lastUpdated
   * @param size
   * @param content
   * @param description - detailed description
   * @param noChecksum - true if no checksum need to be calculated 
   */
  public PMedia(Instance instance, Long ID, Long typeID, Long mimeTypeID, String name, String fileName, boolean asAttachment, Date lastUpdated, Long size, byte[] content, String description, boolean noChecksum){
    this.instance = instance;
    this.ID = ID;
    this.typeID = typeID;
    this.name = name;
    this.fileName = fileName;
    this.asAttachment = asAttachment;
    this.mimeTypeID = mimeTypeID;
    // Integer division drops the milliseconds so the timestamp has whole-second precision, e.g.
    // 1234567 ms becomes 1234000 ms.
    this.lastUpdated = lastUpdated != null ? new Date(lastUpdated.getTime()/1000*1000) : null;
    // The Long argument is unboxed here, so a null size throws a NullPointerException.
    this.size = size;
    this.content = content;
    this.description = description;
    this.noChecksum = noChecksum;
  }
  
  public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName, String colMimeType, String colLastUpdated, String colSize, String colContent, Long ID) throws PalioException{
  	this(instance, connector, tableName, colID, colFileName, null, colMimeType, colLastUpdated, colSize, colContent, ID);
  }

  public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName, String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent, Long ID) throws PalioException{
    StringBuilder query = new StringBuilder(512);
    // Each absent optional column is replaced by nullif of two equal values, which yields SQL
    // NULL, or by 0 for size, so the row always has six columns in a fixed order for the index
    // reads below.
    query.append("select ").append(colFileName != null ? colFileName : "nullif('A','A')").append(',').append(colAsAttachment != null ? colAsAttachment : "nullif('A','A')").append(',').append(colMimeType != null ? colMimeType : "nullif('A','A')").append(',').append(colLastUpdated != null ? colLastUpdated : "nullif('A','A')").append(',').append(colSize != null ? colSize : "0").append(',').append(colContent).
    		append(" from ").append(tableName).
    		append(" where ").append(colID).append('=').append(ID);
    // A named connector is looked up and cast to SQLConnectable; with no name the instance's data
    // connector is used.
    SQLConnectable conn = connector != null ? (SQLConnectable) instance.getConnector(connector) : instance.getDataConnector();
    Object[] row = conn.readLine(query.toString());
    // readLine returns null when no row matches, which becomes a PalioException carrying the
    // NoMedia label and the requested ID.
    if(row == null) throw new PalioException(Messages.getLabel("Error.NoMedia"), ID);
    
    this.instance = instance;
    this.ID = ID;
    typeID = null;
    name = null;
    fileName = (String) row[0];
    // The attachment column is converted with Utils.getBoolean, so the NULL placeholder is handled
    // by that helper.
    asAttachment = Utils.getBoolean(row[1]);
    mimeType = (String) row[2];
    lastUpdated = row[3] != null ? new Date(((Date) row[3]).getTime()/1000*1000) : null;
    // The cast needs a numeric value, which the literal 0 fallback supplies when no size column is
    // given.
    size = ((Number) row[4]).longValue();
    content = (byte[]) row[5];
    description = null;
    noChecksum = false;
  }

  public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName, String colMimeType, String colLastUpdated, String colSize, String colContent, String ID) throws PalioException{
  	this(instance, connector, tableName, colID, colFileName, null, colMimeType, colLastUpdated, colSize, colContent, ID);
  }
  
  /**
   * Unlike the Long overload, the ID is compared as a quoted string literal, so it works for text
   * keys; the ID field is not assigned here.
   */
  public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName, String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent, Object ID) throws PalioException{
    StringBuilder query = new StringBuilder(512);
    // quotes in the identifier are doubled so it stays inside the SQL string literal
    query.append("select ").append(colFileName != null ? colFileName : "nullif(1,1)").append(',').append(colAsAttachment != null ? colAsAttachment : "nullif(1,1)").append(',').append(colMimeType != null ? colMimeType : "nullif(1,1)").append(',').append(colLastUpdated != null ? colLastUpdated : "nullif(1,1)").append(',').append(colSize != null ? colSize : "0").append(',').append(colContent).
    		append(" from ").append(tableName).
    		append(" where ").append(colID).append("='").append(String.valueOf(ID).replace("'", "''")).append('\'');
    SQLConnectable conn = connector != null ? (SQLConnectable) instance.getConnector(connector) : instance.getDataConnector();
    Object[] row = conn.readLine(query.toString());
    if(row == null) throw new PalioException(Messages.getLabel("Error.NoMedia"), ID);

    this.instance = instance;
    typeID = null;
    name = null;
    fileName = (String) row[0];
    asAttachment = Utils.getBoolean(row[1]);
    mimeType = (String) row[2];
    lastUpdated = row[3] != null ? new Date(((Date) row[3]).getTime()/1000*1000) : null;
    size = ((Number) row[4]).longValue();
    content = (byte[]) row[5];
    description = null;
    noChecksum = false;
  }

  public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName, String colMimeType, String colLastUpdated, String colSize, String colContent, Long ID, Long width, Long height, Long quality, Long interpolationType) throws PalioException{
  	this(instance, connector, tableName, colID, colFileName, null, colMimeType, colLastUpdated, colSize, colContent, ID, width, height, quality, interpolationType);
  }
  
  /**
   * The chained constructor must run first, because the thumbnail is made from the content it
   * loads.
   */
  public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName, String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent, Long ID, Long width, Long height, Long quality, Long interpolationType) throws PalioException{
  	this(instance, connector, tableName, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated, colSize, colContent, ID);
    // Util.createThumbnail takes height before width, the reverse of this constructor's parameter
    // order.
    this.content = Util.createThumbnail(content, height, width, quality, interpolationType);
    // This reads the field, which already holds the thumbnail, so size becomes the thumbnail's
    // byte length rather than the stored size.
    size = content.length;
  }
  
  
  /* (non-Javadoc)
	 * @see palio.pelements.PElement#getID()
	 */
  @Override
  public final Long getID(){
    return ID;
  }

  public final Long getTypeID(){
    return typeID;
  }

  public final String getName(){
    return name;
  }

  public final String getFileName(){
    return fileName;
  }

  public final Long getMimeTypeID(){
    return mimeTypeID;
  }

  /**
   * A mimeTypeID takes precedence and is resolved through the instance; only without one is the
   * MIME string read from the database returned, which is null for value-built objects.
   */
  public final String getMimeType() throws PalioException{
    if(mimeTypeID != null) return instance.getMimeType(mimeTypeID).getValue();
    return mimeType;
  }

  public final String getDescription(){
    return description;
  }

  public final Date getLastUpdated(){
    return lastUpdated;
  }
  
  public final long getSize(){
    return size;
  }

  public boolean asAttachment(){
    return asAttachment;
  }

  public final byte[] getContent(){
    return content;
  }

  public final boolean getNoChecksum(){
    return noChecksum;
  }

  /**
   * Fields are written in a fixed order with matching primitive and object calls; readObject must
   * read them in exactly this order and with the same types.
   */
  private void writeObject(ObjectOutputStream stream) throws IOException {
    stream.writeObject(ID);
    stream.writeObject(typeID);
    stream.writeObject(mimeTypeID);
    stream.writeObject(name);
    stream.writeObject(fileName);
    stream.writeBoolean(asAttachment);
    stream.writeObject(mimeType);
    stream.writeObject(description);
    stream.writeObject(lastUpdated);
    stream.writeLong(size);
    stream.writeObject(content);
    stream.writeBoolean(hasContent);
    stream.writeBoolean(noChecksum);
  }
  
  /**
   * The instance is not in the stream and remains null until setInstance is called.
   */
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    ID = (Long) stream.readObject();
    typeID = (Long) stream.readObject();
    mimeTypeID = (Long) stream.readObject();
    name = (String) stream.readObject();
    fileName = (String) stream.readObject();
    asAttachment = stream.readBoolean();
    mimeType = (String) stream.readObject();
    description = (String) stream.readObject();
    lastUpdated = (Date) stream.readObject();
    size = stream.readLong();
    content = (byte[]) stream.readObject();
    hasContent = stream.readBoolean();
    noChecksum = stream.readBoolean();
  }
  
  public void setInstance(Instance instance) {  
    this.instance = instance;
  }
  
  
}
