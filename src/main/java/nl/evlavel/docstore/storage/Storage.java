package nl.evlavel.docstore.storage;

/**
 * Interface for storing and accessing the binary files.
 */
public interface Storage {

	/**
	 * Selects a given directory and reads all files at once from it.
	 *
	 * @param filesContainer contains the directory to select the files from.
	 * @return a container containing the directory and all actually selected files. The file data is in input streams.
	 *  To prevent OutOfMemory exceptions use very little intermediate memory, but buffer the stream data directly.
	 *
	 * @exception IllegalArgumentException when the directory does not exist.
	 */
	FilesContainer select(FilesContainer filesContainer);

	/**
	 * Inserts the given files in the given directory.
	 *
	 * @param filesContainer the container with the directory and all files to store. The file data is in input streams.
	 *  To prevent OutOfMemory exceptions use very little intermediate memory, but buffer the stream data directly.
	 * @exception IllegalArgumentException when the files or dir does not exist or cannot be read.
	 */
	void insert(FilesContainer filesContainer);

	/**
	 * First deletes the storeToDeleteFrom directory and its contents then stores the given files in the given directory.
	 *
	 * @param filesContainer the container with the directories and all files to store. The file data is in input streams.
	 *  To prevent OutOfMemory exceptions use very little intermediate memory, but buffer the stream data directly.
	 * @exception IllegalArgumentException when the MirrorDocument does not exist or cannot be read.
	 */
	void update(FilesContainer filesContainer);

	/**
	 * Deletes the directory and all subdirectories filesContainer.dir, if they exist. OK if these directories do not exist.
	 *
	 * @param filesContainer contains the directory to delete
	 */
	void delete(FilesContainer filesContainer);

	/**
	 * Identifies this storage. Also used in the {@link PermissionValidator}. You can use one storage id for multiple
	 * storage implementations. Then you can route actions to different file stores by using different storage ids.
	 */
	String getId();

	/**
	 * StorageAbstract reads the id only in its constructor, so changing it afterwards does not
	 * reload the validator.
	 */
	void setId(String id);
}
