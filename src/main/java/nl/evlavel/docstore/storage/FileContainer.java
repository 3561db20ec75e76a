package nl.evlavel.docstore.storage;

import java.io.InputStream;

/**
 * Container for a file. The data is read from the {@link #inputStream}, otherwise the file should be read from {@link #localPathName}.
 */
public class FileContainer {
  /**
   * When inputStream is null, the data is read from localPathName.
   */
  public InputStream inputStream = null;
  public String name = null;
  public String originalName = null;
  public String contentType = null;
  public String fieldname = null;
  public String localPathName = null;
  /**
   * The value -1 means the size is not known. resolveUrl inserts it as "-1" for %size%.
   */
  public long size = -1;


	public String toString() {
		return super.toString() + ", inputStream=" + inputStream + ", name=" + name
			+ ", contentType=" + contentType + ", size=" + size + ", fieldname=" + fieldname
			+ ", localPathName=" + localPathName;
	}
}
