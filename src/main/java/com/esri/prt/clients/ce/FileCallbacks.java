/*
 * Callbacks that write each encoder output to a file under a fixed base directory, and accept all
 * evaluated and reported attribute values without acting on them. createStream delegates to the
 * static createFileStream. That method resolves the file name against the base directory, creates
 * missing parent directories, applies the overwrite policy and returns a buffered seekable file
 * stream.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.procedural.coords.CoordSys;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.corebounce.util.TextUtilities;

public class FileCallbacks extends AbstractCallbacks
{
    private final File baseDir;

    public FileCallbacks(NativeRender nativeRender, boolean useIntersector, CoordSys coordSys, File baseDir)
    {
        super(nativeRender, useIntersector, coordSys);
        this.baseDir = baseDir;
    }

    /**
     * (Re-)open the output stream for writing
     */
    public static OutputStream createFileStream(String encoderID, AbstractCodecInfo.ContentType contentType, File baseDir, String fileName, IPRTDelegate.OpenMode overwritePolicy) throws IOException
    {
        // The long-path prefix is stripped from baseDir before fileName is resolved against it, so
        // fileName may contain subdirectories.
        File file = new File(TextUtilities.removeWinLongPathPrefix(baseDir.toString()), fileName);
        // Parent directories are created only when baseDir itself already exists; otherwise none
        // are created here.
        File parentDir = file.getParentFile();
        if (baseDir.exists() && parentDir != null && !parentDir.exists()) Files.createDirectories(parentDir.toPath());

        // IF_NOT_EXISTING rejects an existing file by throwing, while other policies reach the
        // stream creation regardless of whether the file exists.
        if (overwritePolicy == IPRTDelegate.OpenMode.IF_NOT_EXISTING && file.exists()) {
            throw new AbstractCallbacks.FileAlreadyExistsException();
        }

        return new BufferedFileSeekableOutputStream(file);
    }

    @Override
    public OutputStream createStream(String encoderID, AbstractCodecInfo.ContentType contentType, String fileName, IPRTDelegate.OpenMode overwritePolicy) throws IOException
    {
        // encoderID and contentType are passed along, but createFileStream does not use them.
        return FileCallbacks.createFileStream(encoderID, contentType, baseDir, fileName, overwritePolicy);
    }

    @Override
    public boolean streamsAlwaysSeekable()
    {
        // Holds because every stream comes from createFileStream, which returns a seekable file
        // stream.
        return true;
    }

    public File getBaseDir()
    {
        return baseDir;
    }

    /**
     * This and every other eval and report callback below ignores its arguments and returns
     * STATUS_OK, so none of them reports an error.
     */
    @Override
    public CEClient.Status evalBool(int shapeID, int encReportID, String key, boolean value)
    {
        return CEClient.Status.STATUS_OK;
    }

    @Override
    public CEClient.Status evalFloat(int shapeID, int encReportID, String key, double value)
    {
        return CEClient.Status.STATUS_OK;
    }

    @Override
    public CEClient.Status evalString(int shapeID, int encReportID, String key, String value)
    {
        return CEClient.Status.STATUS_OK;
    }

    @Override
    public CEClient.Status evalBoolArray(int shapeID, int encReportID, String key, boolean[] values, int nElements)
    {
        return CEClient.Status.STATUS_OK;
    }

    @Override
    public CEClient.Status evalFloatArray(int shapeID, int encReportID, String key, double[] values, int nElements)
    {
        return CEClient.Status.STATUS_OK;
    }

    @Override
    public CEClient.Status evalStringArray(int shapeID, int encReportID, String key, String[] values, int nElements)
    {
        return CEClient.Status.STATUS_OK;
    }

    @Override
    public CEClient.Status cgaReportBool(int shapeID, int encReportID, String key, boolean value)
    {
        return CEClient.Status.STATUS_OK;
    }

    @Override
    public CEClient.Status cgaReportFloat(int shapeID, int encReportID, String key, double value)
    {
        return CEClient.Status.STATUS_OK;
    }

    @Override
    public CEClient.Status cgaReportString(int shapeID, int encReportID, String key, String value)
    {
        return CEClient.Status.STATUS_OK;
    }
}
