/*
 * Stores files and directories under a configured base directory. Each created entry gets a random
 * GUID name on disk and a sibling ".properties" sidecar that holds its logical name, plus a
 * content type for files. select, insertAndUpdate and delete all walk the slash-separated dirName
 * one segment at a time, matching each segment by physical name or by the sidecar "name" property,
 * and then act on each FileContainer. Before a file is read, written or deleted,
 * failIfNoPermission is called for it, and writes and deletes then report through sendEvent.
 * insert and update differ only in the event they pass.
 */
package nl.evlavel.docstore.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.ExceptionUtil;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.RandomGUID;
import nl.knowledgeplaza.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * <dl>
 * <dt><b>The filesystem storage</b></dt>
 * <dd></dd>
 * </dl>
 * 
 */
public class StorageFilesystem extends StorageAbstract implements Storage
{
    private static final long serialVersionUID = 1L;
    public static final String SOURCECODE_VERSION = "$Revision: 1.15 $";
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * The absolute path of a data file or directory plus this suffix names its sidecar. Entries
     * ending with it are skipped in every listing and lookup, so sidecars never show up as
     * content.
     */
    private static final String SUFFIX = ".properties";



    /**
     * The id prefixes the configuration keys read later, "<id>.basedir" and the per-storage
     * filename flag.
     */
    public StorageFilesystem(final String id)
    {
        super(id);
    }


    /**
     * Always returns a new container. When the request has no files, a "." entry is added to the
     * caller's own file list before resolving.
     */
    public FilesContainer select(final FilesContainer filesContainer)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("storage '" + getId() + "' select " + filesContainer);
        }

        // An empty file list means the directory itself is wanted. The "." entry takes the
        // shortcut in findFileOrDirIn to lFilesDir, so the loop below lists it.
        if (filesContainer.files.size() == 0) // selecting a directory
        {
            final FileContainer lFileContainer = new FileContainer();
            lFileContainer.name = ".";
            filesContainer.files.add(lFileContainer);
        }

        final File lBaseDir = getBaseDir();
        final FilesContainer lFilesContainerResult = new FilesContainer();


        File lFilesDir = lBaseDir;
        // Example: dirName "/a/b" splits into "", "a" and "b". The empty first segment becomes
        // ".", which findDirIn maps to the current directory, and "a" and "b" are then matched by
        // physical or logical name. A segment that is not found ends the call with an empty
        // result, not an exception.
        for (String lDirName : filesContainer.dirName.split("/"))
        {
            if (lDirName.length() == 0)
            {
                lDirName = ".";
            }
            lFilesDir = findDirIn(lFilesDir, lDirName);
            if (lFilesDir == null)
            {
                return lFilesContainerResult;
            }
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("storage '" + getId() + "' FilesDir=" + lFilesDir.getAbsolutePath());
        }

        for (final FileContainer lFileContainer : filesContainer.files)
        {
            if (log4j.isDebugEnabled())
            {
                log4j.debug("storage '" + getId() + "' selecting " + lFileContainer);
            }

            // Files and directories are both accepted here. If one entry cannot be found, the
            // result built so far is returned and the remaining entries are not examined.
            final File lFile = findFileOrDirIn(lFilesDir, lFileContainer.name);
            if (lFile == null)
            {
                return lFilesContainerResult;
            }
            if (log4j.isDebugEnabled())
            {
                log4j.debug("storage '" + getId() + "' File=" + lFile.getAbsolutePath());
            }

            // The permission check comes after the entry is found but before its stream is opened
            // or its directory is listed.
            failIfNoPermission(PermissionValidator.READ_ACTION, filesContainer, lFileContainer);

            if (lFile.isFile())
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("storage '" + getId() + "' is-a-file " + lFile.getAbsolutePath());
                }

                lFilesContainerResult.dirName = filesContainer.dirName;

                final FileContainer lFileContainerResult = new FileContainer();
                // The name comes from the sidecar. For an entry that matched only by physical name
                // and has no sidecar, it is null.
                lFileContainerResult.name = getFileOrDirName(lFile);
                lFileContainerResult.size = lFile.length();
                lFileContainerResult.contentType = getFileContentType(lFile);
                lFileContainerResult.localPathName = lFile.getAbsolutePath();
                lFilesContainerResult.files.add(lFileContainerResult);

                try
                {
                    // The open stream is handed to the caller inside the result, and this method
                    // does not close it.
                    lFileContainerResult.inputStream = new FileInputStream(lFile);
                }
                catch (final FileNotFoundException e)
                {
                    throw new RuntimeException(e);
                }
            }
            else
            {
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("storage '" + getId() + "' is-a-directory " + lFile.getAbsolutePath());
                }

                // Example: dirName "docs" and entry "sub" give "docs/sub"; "docs/" with "sub" also
                // gives "docs/sub".
                lFilesContainerResult.dirName = filesContainer.dirName + (filesContainer.dirName.endsWith("/") ? "" : "/") + lFileContainer.name;

                for (final File lFileResult : lFile.listFiles())
                {
                    if (!lFileResult.getName().endsWith(SUFFIX))
                    {
                        if (log4j.isDebugEnabled())
                        {
                            log4j.debug("storage '" + getId() + "' FileResult=" + lFileResult.getAbsolutePath());
                        }

                        final FileContainer lFileContainerResult = new FileContainer();
                        // Subdirectories get a trailing "/" after their logical name. Listed
                        // entries carry only a name; size, content type and stream are not set
                        // here.
                        lFileContainerResult.name = getFileOrDirName(lFileResult) + (lFileResult.isDirectory() ? "/" : "");

                        lFilesContainerResult.files.add(lFileContainerResult);
                    }
                }

                if (log4j.isDebugEnabled())
                {
                    log4j.debug("storage '" + getId() + "' number of files =" + lFilesContainerResult.files.size());
                }
            }
        }

        return lFilesContainerResult;
    }


    /**
     * The given event name is passed to sendEvent once for each file that is written completely.
     */
    public void insertAndUpdate(final FilesContainer filesContainer, final String event)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("storage '" + getId() + "' inserting " + filesContainer);
        }

        final File lBaseDir = getBaseDir();

        File lFilesDir = lBaseDir;
        // Each segment is found or created in turn, so a write builds the whole directory path on
        // demand.
        for (final String lDirName : StringUtil.tokenizeDelimitedToArray(filesContainer.dirName, "/"))
        {
            lFilesDir = findOrCreateDirIn(lFilesDir, lDirName);
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("storage '" + getId() + "' FilesDir=" + lFilesDir.getAbsolutePath() + "' numberOfFiles=" + filesContainer.files.size());
        }

        for (final FileContainer lFileContainer : filesContainer.files)
        {
            // originalName keeps the caller's name before it may be replaced below.
            lFileContainer.originalName = lFileContainer.name;
            // The flag is read again for every file. When it is true in some form, the logical
            // name becomes a new GUID, so the sidecar records the GUID and a later write with the
            // same caller name creates another file instead of overwriting this one.
            if (StringUtil.equalsTrueInSomeForm(ConfigurationProperties.get().get2(this, getId() + ".obfuscateFilename")))
            {
                lFileContainer.name = new RandomGUID().toString();
                if (log4j.isDebugEnabled())
                {
                    log4j.debug("storage '" + getId() + "' obfuscateFilename: " + lFileContainer.originalName + " -> " + lFileContainer.name);
                }
            }

            if (log4j.isDebugEnabled())
            {
                log4j.debug("storage '" + getId() + "' inserting " + lFileContainer);
            }

            failIfNoPermission(PermissionValidator.WRITE_ACTION, filesContainer, lFileContainer);

            // A match by physical or logical name is overwritten in place. Otherwise createFileIn
            // writes only the sidecar, and the data file itself first appears when the
            // FileOutputStream below opens it.
            File lFile = findFileIn(lFilesDir, lFileContainer.name);
            if (lFile == null)
            {
                lFile = createFileIn(lFilesDir, lFileContainer);
            }
            if (log4j.isDebugEnabled())
            {
                log4j.debug("storage '" + getId() + "' File=" + lFileContainer.name + "' In=" + lFile.getAbsolutePath());
            }


            if (log4j.isDebugEnabled())
            {
                log4j.debug("storage '" + getId() + "' creating or updating file " + lFile.getAbsolutePath());
            }
            FileOutputStream lFileOutputStream = null;
            try
            {
                // Opening the stream truncates any existing content. The event is sent only after
                // the whole input stream has been copied.
                lFileOutputStream = new FileOutputStream(lFile);
                IOUtil.copy(lFileContainer.inputStream, lFileOutputStream);

                sendEvent(event, filesContainer, lFileContainer);
            }
            catch (final FileNotFoundException e)
            {
                // If opening or copying fails, both the data file and its sidecar are removed,
                // even for a file that existed before this call. The error is then rethrown as
                // IllegalArgumentException.
                deleteFile(lFile);
                throw new IllegalArgumentException(e);
            }
            catch (final IOException e)
            {
                deleteFile(lFile);
                throw new IllegalArgumentException(e);
            }
            finally
            {
                IOUtil.close(lFileOutputStream);
            }
        }
    }

    /**
     * Delegates to insertAndUpdate; only the event name differs from update.
     */
    public void insert(final FilesContainer filesContainer)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("storage '" + getId() + "' insert");
        }
        insertAndUpdate(filesContainer, PermissionValidator.INSERT_EVENT);
    }

    public void update(final FilesContainer filesContainer)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("storage '" + getId() + "' update");
        }
        insertAndUpdate(filesContainer, PermissionValidator.UPDATE_EVENT);
    }

    public void delete(final FilesContainer filesContainer)
    {
        if (log4j.isDebugEnabled())
        {
            log4j.debug("storage '" + getId() + "' delete " + filesContainer);
        }

        final File lBaseDir = getBaseDir();

        File lFilesDir = lBaseDir;
        // The path is walked the same way as in select, but here a missing directory throws.
        for (String lDirName : filesContainer.dirName.split("/"))
        {
            if (lDirName.length() == 0)
            {
                lDirName = ".";
            }
            lFilesDir = findDirIn(lFilesDir, lDirName);
            if (lFilesDir == null)
            {
                throw new IllegalArgumentException("Directory does not exist");
            }
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("storage '" + getId() + "' FilesDir=" + lFilesDir.getAbsolutePath());
        }

        for (final FileContainer lFileContainer : filesContainer.files)
        {
            if (log4j.isDebugEnabled())
            {
                log4j.debug("storage '" + getId() + "' deleting " + lFileContainer);
            }

            // Only regular files are looked up, so a directory entry is never deleted. Unknown
            // names are skipped silently, and permission is checked only for entries that exist.
            File lFile = findFileIn(lFilesDir, lFileContainer.name);
            if (log4j.isDebugEnabled())
            {
                log4j.debug("storage '" + getId() + "' File=" + lFileContainer.name + "' In=" + (lFile == null ? null : lFile.getAbsolutePath()));
            }

            if (lFile == null)
            {
                continue;
            }

            failIfNoPermission(PermissionValidator.DELETE_ACTION, filesContainer, lFileContainer);

            if (log4j.isDebugEnabled())
            {
                log4j.debug("storage '" + getId() + "' deleting file " + lFile.getAbsolutePath());
            }
            // The data file and its sidecar are removed before the delete event is sent.
            deleteFile(lFile);

            sendEvent(PermissionValidator.DELETE_EVENT, filesContainer, lFileContainer);
        }
    }

    /* ---------------------------------------------------------------------- */
    /* -------------------------- helper methods ---------------------------- */
    /* ---------------------------------------------------------------------- */

    private File getBaseDir()
    {
        // The base path is read from "<id>.basedir" on every operation and created, with its
        // parents, when it does not exist.
        final File lBaseDir = new File(ConfigurationProperties.get().get2(this, getId() + ".basedir"));
        if (!lBaseDir.exists())
        {
            lBaseDir.mkdirs();
        }
        if (log4j.isDebugEnabled())
        {
            log4j.debug("storage '" + getId() + "' BaseDir=" + lBaseDir.getAbsolutePath());
        }

        return lBaseDir;
    }


    /**
     * Accepts a subdirectory whose on-disk name equals name, or whose sidecar "name" property
     * does; the first match in listFiles order wins. "." returns dir itself. A non-matching
     * directory without a readable sidecar raises an I/O error, which is logged and turns the
     * whole lookup into null, even if a later entry would match.
     */
    private File findDirIn(final File dir, final String name)
    {
        if (".".equals(name))
        {
            return dir;
        }

        try
        {
            for (final File lFile : dir.listFiles())
            {
                // Sidecars are skipped, and plain files are ignored here.
                if (!lFile.getName().endsWith(SUFFIX) && lFile.isDirectory())
                {
                    if (lFile.getName().equals(name))
                    { // Hit
                        return lFile;
                    }

                    final Properties lProperties = new Properties();
                    final FileInputStream lPropFile = new FileInputStream(lFile.getAbsolutePath() + SUFFIX);
                    lProperties.load(lPropFile);
                    lPropFile.close();
                    if (name.equals(lProperties.getProperty("name")))
                    {
                        return lFile;
                    }
                }
            }
            return null;
        }
        catch (final FileNotFoundException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
        catch (final IOException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
    }


    private File createDirIn(final File dir, final String name)
    {
        try
        {
            // The new directory gets a random GUID name. Its logical name is stored only in
            // "<guid>.properties" in the same parent directory.
            final String lName = new RandomGUID().toString();
            final File lFile = new File(dir, lName);
            lFile.mkdir();
            if (log4j.isDebugEnabled())
            {
                log4j.debug("storage '" + getId() + "' Dir=" + name + "' In=" + lFile.getAbsolutePath());
            }

            final Properties lProperties = new Properties();
            lProperties.setProperty("name", name);
            // A failure here is logged and thrown, so the insert fails with the I/O error.
            final FileOutputStream lPropFile = new FileOutputStream(lFile.getAbsolutePath() + SUFFIX);
            lProperties.store(lPropFile, "");
            lPropFile.close();

            return lFile;
        }
        catch (final FileNotFoundException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            throw new IllegalArgumentException(e);
        }
        catch (final IOException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Throws when creation fails.
     */
    private File findOrCreateDirIn(final File dir, final String name)
    {
        // A directory found by either name is reused. Only when both lookups miss is a new GUID
        // directory created.
        File lFile = findDirIn(dir, name);
        if (lFile != null)
        {
            return lFile;
        }
        lFile = createDirIn(dir, name);
        return lFile;
    }


    /**
     * Works like findDirIn but for regular files and without the "." shortcut. A file without a
     * readable sidecar that does not match by physical name makes the whole lookup return null.
     */
    private File findFileIn(final File dir, final String name)
    {
        try
        {
            for (final File lFile : dir.listFiles())
            {
                if (!lFile.getName().endsWith(SUFFIX) && lFile.isFile())
                {
                    if (lFile.getName().equals(name))
                    { // Hit
                        return lFile;
                    }

                    final Properties lProperties = new Properties();
                    final FileInputStream lPropFile = new FileInputStream(lFile.getAbsolutePath() + SUFFIX);
                    lProperties.load(lPropFile);
                    lPropFile.close();
                    if (name.equals(lProperties.getProperty("name")))
                    {
                        return lFile;
                    }
                }
            }
            return null;
        }
        catch (final FileNotFoundException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
        catch (final IOException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
    }

    /**
     * Removes the data entry and its sidecar independently, each only if it exists, so either one
     * may already be missing.
     */
    private void deleteFile(final File file)
    {
        if (file.exists())
        {
            file.delete();
        }
        final File lFile = new File(file.getAbsolutePath() + SUFFIX);
        if (lFile.exists())
        {
            lFile.delete();
        }
    }

    private File createFileIn(final File dir, final FileContainer fileContainer)
    {
        try
        {
            // Only the sidecar is written here. The GUID-named data file does not exist until the
            // caller opens an output stream on the returned File.
            final String lName = new RandomGUID().toString();
            final File lFile = new File(dir, lName);

            final Properties lProperties = new Properties();
            lProperties.setProperty("name", fileContainer.name);
            // A container without contentType stores none; the readers handle its absence.
            if (fileContainer.contentType != null)
            {
                lProperties.setProperty("contentType", fileContainer.contentType);
            }
            final FileOutputStream lPropFile = new FileOutputStream(lFile.getAbsolutePath() + SUFFIX);
            lProperties.store(lPropFile, "");
            lPropFile.close();

            return lFile;
        }
        catch (final FileNotFoundException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            throw new IllegalArgumentException(e);
        }
        catch (final IOException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Accepts any entry that is not a sidecar, whether file or directory, matched by physical name
     * first and then by the sidecar "name" property. "." returns dir.
     */
    private File findFileOrDirIn(final File dir, final String name)
    {
        if (".".equals(name))
        {
            return dir;
        }

        try
        {
            for (final File lFile : dir.listFiles())
            {
                if (!lFile.getName().endsWith(SUFFIX))
                {
                    if (lFile.getName().equals(name))
                    { // Hit
                        return lFile;
                    }

                    final Properties lProperties = new Properties();
                    final FileInputStream lPropFile = new FileInputStream(lFile.getAbsolutePath() + SUFFIX);
                    lProperties.load(lPropFile);
                    lPropFile.close();
                    if (name.equals(lProperties.getProperty("name")))
                    {
                        return lFile;
                    }
                }
            }
            return null;
        }
        catch (final FileNotFoundException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
        catch (final IOException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
    }

    /**
     * Returns the logical name from the sidecar, or null when the sidecar is missing or
     * unreadable. The physical name is not used as a fallback.
     */
    private String getFileOrDirName(final File file)
    {
        try
        {
            final Properties lProperties = new Properties();
            final FileInputStream lPropFile = new FileInputStream(file.getAbsolutePath() + SUFFIX);
            lProperties.load(lPropFile);
            lPropFile.close();

            return lProperties.getProperty("name");
        }
        catch (final FileNotFoundException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
        catch (final IOException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
    }

    /**
     * Returns the stored content type, or null when none was stored or the sidecar cannot be read.
     */
    private String getFileContentType(final File file)
    {
        try
        {
            final Properties lProperties = new Properties();
            final FileInputStream lPropFile = new FileInputStream(file.getAbsolutePath() + SUFFIX);
            lProperties.load(lPropFile);
            lPropFile.close();

            return lProperties.getProperty("contentType");
        }
        catch (final FileNotFoundException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
        catch (final IOException e)
        {
            log4j.error(ExceptionUtil.describe(e));
            return null;
        }
    }
}
