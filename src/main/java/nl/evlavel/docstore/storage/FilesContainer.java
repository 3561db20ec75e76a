/*
 * Groups a directory name, string properties and a list of file containers; toString joins all
 * three after Object's default text.
 */
package nl.evlavel.docstore.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesContainer {
  public String dirName = null;
  public Map<String,String> properties = new HashMap<String,String>();
  public List<FileContainer> files = new ArrayList<FileContainer>();

	public String toString() {
		return super.toString() + ", dirName=" + dirName + ", properties=" + properties + ", files=" + files;
	}
}
