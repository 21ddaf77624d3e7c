/*
 * Bridges a native generation engine to Java. Native code calls the package-private underscore
 * methods, which turn char arrays into Strings and int ids into enums, call an overridable hook,
 * and return the hook's status ordinal, or a packed long or a double. Output files live in three
 * lists indexed by an integer handle: open appends a stream, its file name and its charset, while
 * write, seek, tell and close look the stream up by that handle, and close clears the slot. Most
 * hooks here report success or do nothing, so subclasses override them and implement the six
 * abstract eval methods. Each instance creates a native callback object, which is registered with
 * autoDisposer so CallbacksRef can destroy it.
 */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.ReferenceQueue;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.util.MemoryTrackerObject;
import org.corebounce.util.TextUtilities;
import org.corebounce.weakrefs.AutoDisposer;
import org.eclipse.core.resources.IFile;

public abstract class AbstractCallbacks extends MemoryTrackerObject implements IPRTDelegate {
    
    public static final Map<String, Object>[] EMPTY_MapA = new Map[0];
    public static final Map<String, Object> EMPTY_Map = new HashMap<String, Object>();
    
    /**
     * Built with CallbacksRef as its reference class, and the constructor adds each instance, so
     * the native callback can be destroyed through CallbacksRef.dispose.
     */
    public static final AutoDisposer<AbstractCallbacks> autoDisposer = new AutoDisposer<AbstractCallbacks>(CallbacksRef.class);
    
    /**
     * Copies the native handle when constructed, so dispose needs nothing from the referenced
     * callbacks object.
     */
    public static final class CallbacksRef extends AutoDisposer.Reference<AbstractCallbacks> {
        
        private long nativeHandle; 
        
        public CallbacksRef(AbstractCallbacks key, ReferenceQueue<? super AbstractCallbacks> queue) {
            super(key, queue);
            nativeHandle = key.getNativeHandle();
        }
        
        @Override
        public void dispose() {
            
            // Zero means already disposed. Resetting it after destroying makes a repeated dispose
            // a no-op, so the native callback is destroyed at most once.
            if (nativeHandle == 0)
                return;
            
            CEClient._destroyCallback(nativeHandle);
            nativeHandle = 0;
        }
    };
    
    
    /**
     * Cached ordinals for _addModel and _addReadAttributes, which hand plain ints back to native
     * code.
     */
    static private final int STATUS_OK = CEClient.Status.STATUS_OK.ordinal();
    static private final int STATUS_ERR = CEClient.Status.STATUS_UNSPECIFIED_ERROR.ordinal();
    
    /**
     * Native callback object created for this instance in the constructor. CallbacksRef keeps its
     * own copy of it for disposal.
     */
    private final long    nativeHandle;
    /**
     * Indexed by handle. open appends, and destroyStream only nulls the stream slot, so indices
     * never shift. File names and charsets stay after close.
     */
    private final List<OutputStream> streams = new ArrayList<OutputStream>();
    private final List<String> names = new ArrayList<String>();
    private final List<Charset> encodings = new ArrayList<Charset>();
    
    private final CoordSys coordSys;
    
    protected final NativeRender renderer;
    /**
     * Zero when the intersector is not used, which is what useIntersector tests.
     */
    protected final long intersector;
    protected final long picker;
    
    
    public AbstractCallbacks(NativeRender renderer, boolean useIntersector, CoordSys coordSys) {
        this.renderer = renderer;
        this.intersector = (useIntersector ? CEClient.INTERSECTOR : 0);
        this.picker = CEClient.PICKER;
        // _createCallback receives this object, and the handle it returns is what CallbacksRef
        // later destroys.
        this.nativeHandle = CEClient._createCallback(this);
        // A null coordinate system becomes the null projection, so cgaGetCoord always has a
        // CoordSys to call.
        this.coordSys = (coordSys != null ? coordSys : CoordSysFactory.getNullProjection());
        
        // Must follow the nativeHandle assignment, because CallbacksRef reads getNativeHandle() in
        // its constructor.
        autoDisposer.add(this);
        
        // Pre-add invalid handles
        this.streams.add(null);
        // Slot 0 is a placeholder, so the first open gets handle 1 and the 0 returned by a failed
        // open never matches a real stream. A name lookup on 0 yields null, which _logStats turns
        // into an empty string.
        this.names.add(null);
        this.encodings.add(null);
    }
    
    public long getNativeHandle() {
        return nativeHandle;
    }
    
    /**
     * The long handle is cast to an int index. A closed handle yields null, and an unknown one
     * throws IndexOutOfBoundsException, which every caller here catches as a failure status.
     * Synchronized on this, like open and destroyStream, so lookups see list appends.
     */
    protected synchronized OutputStream getStream(long handle) {
        return streams.get((int) handle);
    }
    
    /**
     * Nulls the slot instead of removing it, so every other handle keeps its index.
     */
    protected synchronized void destroyStream(long handle) {
        streams.set((int) handle, null);
    }
    
    /**
     * The answer comes from streamsAlwaysSeekable, and native code asks for it through _canSeek.
     */
    protected final boolean canSeek() {
        return streamsAlwaysSeekable();
    }
    
    /**
     * The default just closes the stream. close calls this before clearing the slot, so an
     * override can finish the stream using shapeIndices. Any exception makes close report
     * STATUS_COULD_NOT_CLOSE_FILE and leaves the slot in place.
     */
    @Override
    public void closeStream(OutputStream stream, int[] shapeIndices) throws IOException {
        stream.close();
    }
    
    // entry points called from native code
    
    final int _assetError(int shapeID, int level_id, char[] key, char[] uri, char[] message) {
        // level_id becomes the error-level enum while shapeID is passed on as the plain int,
        // followed by key, uri and message in that order.
        CEClient.CGAErrorLevel level = CEClient.CGAErrorLevel.valueOf(level_id);
        return assetError(shapeID, level, new String(key), new String(uri), new String(message)).ordinal();
    }
    /**
     * Same conversion as _assetError, with the rule file index, line and column passed through
     * unchanged.
     */
    final int _cgaError(int shapeID, int ruleFileIdx, int level_id, int line, int column, char[] message) {
        CEClient.CGAErrorLevel level = CEClient.CGAErrorLevel.valueOf(level_id);
        return cgaError(shapeID, ruleFileIdx, level, line, column, new String(message)).ordinal();
    }
    final int _generateError(int shapeID, int status, char[] message) {
        return generateError(shapeID, CEClient.Status.valueOf(status), new String(message)).ordinal();
    }
    /**
     * Drops one trailing newline before passing the text on: {'o','k','\n'} becomes "ok", "ok\n\n"
     * keeps one newline, and an empty array gives an empty string.
     */
    final int _cgaPrint(int shapeID, int encReportID, final char[] message) {
        @SuppressWarnings("all")
        String out = (message.length > 0 && message[message.length-1] == '\n') ?
            new String(message, 0, message.length-1) :
            new String(message);
        return cgaPrint(shapeID, encReportID, out).ordinal();
    }
    /**
     * The report entry points only turn the key, and a string value, into Strings. encReportID is
     * forwarded unchanged.
     */
    final int _cgaReportBool(int shapeID, int encReportID, char[] key, boolean value) {
        return cgaReportBool(shapeID, encReportID, new String(key), value).ordinal();
    }
    final int _cgaReportFloat(int shapeID, int encReportID, char[] key, double value) {
        return cgaReportFloat(shapeID, encReportID, new String(key), value).ordinal();
    }
    final int _cgaReportString(int shapeID, int encReportID, char[] key, char[] value) {
        return cgaReportString(shapeID, encReportID, new String(key), new String(value)).ordinal();
    }
    /**
     * The eval entry points convert the same way and go to the abstract eval hooks.
     */
    final int _evalBool(int shapeID, int encReportID, char[] key, boolean value) {
        return evalBool(shapeID, encReportID, new String(key), value).ordinal();
    }
    final int _evalFloat(int shapeID, int encReportID, char[] key, double value) {
        return evalFloat(shapeID, encReportID, new String(key), value).ordinal();
    }
    final int _evalString(int shapeID, int encReportID, char[] key, char[] value) {
        return evalString(shapeID, encReportID, new String(key), new String(value)).ordinal();
    }
    /**
     * The array variants forward the array and elems exactly as received.
     */
    final int _evalBoolArray(int shapeID, int encReportID, char[] key, boolean[] value, int elems) {
        return evalBoolArray(shapeID, encReportID, new String(key), value, elems).ordinal();
    }
    final int _evalFloatArray(int shapeID, int encReportID, char[] key, double[] value, int elems) {
        return evalFloatArray(shapeID, encReportID, new String(key), value, elems).ordinal();
    }
    final int _evalStringArray(int shapeID, int encReportID, char[] key, String[] values, int elems) {
        return evalStringArray(shapeID, encReportID, new String(key), values, elems).ordinal();
    }
    /**
     * type_id indexes CoordSelector in declaration order, so 2 selects WGS84_LAT. The coordinate
     * itself, not a status, goes back to native code.
     */
    final double _cgaGetCoord(int shapeID, int type_id, double x, double y, double z) {
        CoordSelector selector = CoordSelector.valueOf(type_id);
        return cgaGetCoord(shapeID, selector, x, y, z);
    }
    /**
     * Returns the Continuation ordinal: 0 is CONTINUE, 1 is CANCEL_AND_FINISH and 2 is
     * CANCEL_ASAP.
     */
    final int _progress(float f) {
        return progress(f).ordinal();
    }
    final boolean _canSeek() {
        return canSeek();
    }
    /**
     * Packs handle and status into one long: a handle of 1 or more on success, or minus the status
     * ordinal on failure. After two successful opens the next one returns 3, since slot 0 is the
     * placeholder.
     */
    final long _open(char[] encoderID, int type_id, char[] fileName, int encoding_id, int mode_id) {
        // One-element array used as an out-parameter for the status set by open.
        CEClient.Status[] error = new CEClient.Status[1];
        @SuppressWarnings("deprecation")
        final AbstractCodecInfo.ContentType type_enum = AbstractCodecInfo.ContentType.valueOf(type_id);
        final String             encoderID_str = new String(encoderID);
        final String             fileName_str  = new String(fileName);
        final StringEncoding     encoding_enum = StringEncoding.valueOf(encoding_id);
        final IPRTDelegate.OpenMode mode_enum     = IPRTDelegate.OpenMode.valueOf(mode_id);
        final long handle = open(encoderID_str, type_enum, fileName_str, encoding_enum, mode_enum, error);
        return error[0]==CEClient.Status.STATUS_OK ? handle : -error[0].ordinal();
    }
    /**
     * Text is encoded with the charset chosen at open for this handle. The byte[] overload below
     * writes its data as is.
     */
    final int _write(long handle, char[] data) {
        return write(handle, new String(data)).ordinal();
    }
    final int _write(long handle, byte[] data) {
        return write(handle, data).ordinal();
    }
    final int _seek(long handle, long offset, int dir_id) {
        Seekable.SeekDir dir = Seekable.SeekDir.valueOf(dir_id);
        return seek(handle, offset, dir).ordinal();
    }
    /**
     * Same packing as _open: the position on success, otherwise the negated status ordinal instead
     * of the -1 that tell returns.
     */
    final long _tell(long handle) {
        CEClient.Status[] error = new CEClient.Status[1];
        long res = tell(handle, error);
        return error[0]==CEClient.Status.STATUS_OK ? res : -error[0].ordinal();
    }
    
    
    /**
     * Rebuilds one map from parallel arrays, pairing each keys array index by index with its
     * values array. Primitives are boxed, and array values are stored as the array objects. Groups
     * are inserted in parameter order, so a key repeated across groups keeps the later group's
     * value. For example, a key in both intKeys and stringKeys ends up holding a String.
     */
    final int _logStats(long handle, int[] shapeIndices, int contentTypeEnum, String[] boolKeys, boolean[] boolValues, String[] intKeys, int[] intValues, String[] doubleKeys, double[] doubleValues, String[] stringKeys, String[] stringValues, String[] boolArrayKeys, boolean[][] boolArrayValues, String[] intArrayKeys, int[][] intArrayValues, String[] doubleArrayKeys, double[][] doubleArrayValues, String[] stringArrayKeys, String[][] stringArrayValues) {
        
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i=0; i<boolKeys          .length; i++) map.put(boolKeys[i], boolValues[i]);
        for (int i=0; i<intKeys           .length; i++) map.put(intKeys[i], Integer.valueOf(intValues[i]));
        for (int i=0; i<doubleKeys        .length; i++) map.put(doubleKeys[i], Double.valueOf(doubleValues[i]));
        for (int i=0; i<stringKeys        .length; i++) map.put(stringKeys[i], stringValues[i]);
        for (int i=0; i<boolArrayKeys     .length; i++) map.put(boolArrayKeys[i], boolArrayValues[i]);
        for (int i=0; i<intArrayKeys      .length; i++) map.put(intArrayKeys[i], intArrayValues[i]);
        for (int i=0; i<doubleArrayKeys   .length; i++) map.put(doubleArrayKeys[i], doubleArrayValues[i]);
        for (int i=0; i<stringArrayKeys   .length; i++) map.put(stringArrayKeys[i], stringArrayValues[i]);
        
        // close does not clear names, so stats logged after closing still find the file name.
        String name = names.get((int) handle);
        if(name == null) name = "";
        
        return logStats(name, shapeIndices, AbstractCodecInfo.ContentType.valueOf(contentTypeEnum), map).ordinal();
    }
    
    /**
     * Returns the ordinal of close's status for native code.
     */
    final int _close(long handle, int shapeIndices[]) {
        return close(handle, shapeIndices).ordinal();
    }
    
    /**
     * The six CGA output open and close entry points convert the path where there is one and
     * return the hook's status ordinal.
     */
    final int _openCGAError(char[] path) {
        return openCGAError(new String(path)).ordinal();
    }
    final int _openCGAPrint(char[] path) {
        return openCGAPrint(new String(path)).ordinal();
    }
    final int _openCGAReport(char[] path) {
        return openCGAReport(new String(path)).ordinal();
    }
    final int _closeCGAError() {
        return closeCGAError().ordinal();
    }
    final int _closeCGAPrint() {
        return closeCGAPrint().ordinal();
    }
    final int _closeCGAReport() {
        return closeCGAReport().ordinal();
    }
    
    /**
     * bnds holds min x, y, z and then max x, y, z. If any min exceeds its max, as in {1,0,0,
     * 0,5,5}, the result is an empty box. NaN entries fail the comparison too and also give an
     * empty box.
     */
    private static C3DBoundingBox createWithValues(float[] bnds) {
        assert bnds.length==3+3;
        C3DBoundingBox res = new C3DBoundingBox();
        if( ! ( bnds[0]<=bnds[3] && bnds[1]<=bnds[4] && bnds[2]<=bnds[5] ) )
            return res; // not yet accumulated => empty bbox
        res.add(bnds);
        return res;
    }
    
    /**
     * Resolves the owning job: a GenerateJob is its own job, and a GenerateSlice uses its job
     * field. Any other subclass gets STATUS_ERR and addModel is not called.
     */
    final int _addModel(int shapeID, long shapePartHandle, long occluderHandle, float[] bnds) {
        if (this instanceof GenerateJob) {
            GenerateJob job = (GenerateJob)this;
            addModel(job, shapeID, shapePartHandle, occluderHandle, createWithValues(bnds));
            return STATUS_OK;
        } else if (this instanceof GenerateSlice) {
            GenerateSlice slice = (GenerateSlice)this;
            addModel(slice.job, shapeID, shapePartHandle, occluderHandle, createWithValues(bnds));
            return STATUS_OK;
        }
        else {
            return STATUS_ERR;
        }
    }
    
    /**
     * all holds the names back to back, and lengths gives each one's char count, so "abcd" with
     * lengths {1,3} yields "a" and "bcd". Duplicates collapse in the set, and the local set
     * shadows the names field, which is left untouched. Job resolution mirrors _addModel, but
     * unknown subclasses still get STATUS_OK.
     */
    final int _addReadAttributes(int shapeID, char[] all, int[] lengths) {
        Set<String> names = new HashSet<String>(lengths.length);
        int ofs = 0;
        for(int l : lengths) {
            String k = new String(all, ofs, l);
            ofs += l;
            names.add(k);
        }
        if (this instanceof GenerateJob) {
            GenerateJob job = (GenerateJob)this;
            addReadAttributes(job, shapeID, names);
            return STATUS_OK;
        } else if (this instanceof GenerateSlice) {
            GenerateSlice slice = (GenerateSlice)this;
            addReadAttributes(slice.job, shapeID, names);
            return STATUS_OK;
        }
        else if (this.getClass().getName().equals("com.procedural.lang.cga.test.context.CGBTestContext")) {
            // test context without a job
            addReadAttributes(null, shapeID, names);
            return STATUS_OK;
        }
        else {
            return STATUS_OK; // accepted even if the attributes go nowhere
        }
    }
    
    /****
     * The actual callback these derived classes have to implement 
     ****/
    
    protected abstract CEClient.Status evalBool(int shapeID, int encReportID, String key, boolean value);
    
    protected abstract CEClient.Status evalFloat(int shapeID, int encReportID, String key, double value);
    
    protected abstract CEClient.Status evalString(int shapeID, int encReportID, String key, String value);
    
    protected abstract CEClient.Status evalBoolArray(int shapeID, int encReportID, String key, boolean[] values, int elems);
    
    protected abstract CEClient.Status evalFloatArray(int shapeID, int encReportID, String key, double[] values, int elems);
    
    protected abstract CEClient.Status evalStringArray(int shapeID, int encReportID, String key, String[] values, int elems);
    
    /**
     * The default hooks ignore their input and report success. Subclasses override the ones they
     * need.
     */
    protected CEClient.Status assetError(int shapeID, CEClient.CGAErrorLevel level, String key, String uri, String message) {
        return CEClient.Status.STATUS_OK;
    }
    
    protected CEClient.Status cgaError(int shapeID, int ruleFileIdx, CEClient.CGAErrorLevel level, int line, int column, String message) {
        return CEClient.Status.STATUS_OK;
    }
    
    protected CEClient.Status generateError(int shapeID, CEClient.Status type, String message) {
        return CEClient.Status.STATUS_OK;
    }
    
    protected CEClient.Status cgaPrint(int shapeID, int reportID, String message) {
        return CEClient.Status.STATUS_OK;
    }
    
    /**
     * By default generation is never cancelled.
     */
    protected Continuation progress(float f) {
        return Continuation.CONTINUE;
    }
    
    /**
     * handle is the index the new entry will take, and synchronization keeps concurrent opens on
     * distinct indices. FileAlreadyExistsException maps to STATUS_FILE_ALREADY_EXISTS and any
     * other Throwable to STATUS_COULD_NOT_OPEN_FILE, and both return handle 0.
     */
    protected final synchronized long open(final String encoderID, final AbstractCodecInfo.ContentType type, final String fileName, final StringEncoding encoding, final IPRTDelegate.OpenMode mode, CEClient.Status[] error) {
        error[0] = CEClient.Status.STATUS_OK;
        long handle = streams.size();
        try {
            streams.add(createStream(encoderID, type, fileName, mode));
            names.add(fileName);
            // UTF16 starts as UTF_16, which emits a byte-order mark. write switches the handle to
            // UTF_16BE after its first non-empty output. NATIVE uses the platform default charset.
            switch (encoding) {
                case UTF8:
                    encodings.add(StandardCharsets.UTF_8);
                    break;
                case UTF16:
                    encodings.add(StandardCharsets.UTF_16);
                    break;
                default:
                    encodings.add(Charset.defaultCharset());
                    break;
            }
        } catch(FileAlreadyExistsException e) {
            error[0] = CEClient.Status.STATUS_FILE_ALREADY_EXISTS;
            handle = 0;
        } catch(Throwable t) {
            error[0] = CEClient.Status.STATUS_COULD_NOT_OPEN_FILE;
            handle = 0;
        }
        return handle;
    }
    
    /**
     * The default IPRTDelegate callbacks do nothing.
     */
    @Override
    public void addModel(GenerateJob job, int shapeID, long shapePartHandle, long occluderHandle, C3DBoundingBox bnds) {
        
    }
    
    @Override
    public void addReadAttributes(GenerateJob job, int shapeID, Set<String> names) {
        
    }
    
    @Override
    public void generateInit(GenerateJob job, EncoderOptionsList options) throws Exception {
        
    }
    
    @Override
    public void generateBegin(GenerateJob job) {
        
    }
    
    @Override
    public void generateEnd(GenerateJob job) {
        
    }
    
    @Override
    public void generateExit(GenerateJob job) {
        
    }
    
    @Override
    public void visitDerivable(GenerateJob job, MegaMap map, IDerivable shapePart) {
        
    }

    /**
     * There is no scene or rule file by default.
     */
    @Override
    public IFile getSceneOrRuleFile() {
        
        return null;
    }

    /**
     * True only when the constructor was asked for the intersector, since intersector is 0
     * otherwise.
     */
    @Override
    public boolean useIntersector() {
        return this.intersector != 0;
    }
    
    
    /**
     * valueOf(int) indexes values(), so native ids follow declaration order: 0 is NATIVE, 1 is
     * UTF8 and 2 is UTF16. An id out of range throws ArrayIndexOutOfBoundsException.
     */
    public enum StringEncoding {
        NATIVE,
        UTF8,
        UTF16;
        
        public static StringEncoding valueOf(int e) { return values()[e]; }
    }
    
    /**
     * Lets stream creation signal an existing file. open reports it as STATUS_FILE_ALREADY_EXISTS
     * instead of the generic open failure.
     */
    public static class FileAlreadyExistsException extends IOException {
        private static final long serialVersionUID = 6028528953111304867L;
    }
    
    /**
     * Stats are ignored by default.
     */
    @Override
    public CEClient.Status logStats(String fileName, int[] shapeIndices, AbstractCodecInfo.ContentType contentType, Map<String, Object> values) {
        return CEClient.Status.STATUS_OK;
    }
    
    /**
     * Charset.encode replaces characters it cannot map instead of throwing. Any exception,
     * including the null stream of a closed handle, becomes STATUS_FILE_WRITE_FAILED. An empty
     * string writes nothing and leaves a UTF-16 handle's mark pending.
     */
    protected final CEClient.Status write(long handle, String data) {
        try {
            ByteBuffer buffer = encodings.get((int) handle).encode(data);
            // UTF-16 marks the byte order before the first character only; later writes go on in
            // that (big-endian) order without a mark.
            if (buffer.limit() > 0 && encodings.get((int) handle) == StandardCharsets.UTF_16) {
                encodings.set((int) handle, StandardCharsets.UTF_16BE);
            }
            // With a backing array the bytes go out directly. Otherwise they are first copied into
            // a new array.
            if(buffer.hasArray()) {
                getStream(handle).write(buffer.array(), 0, buffer.limit());
            } else {
                byte[] out = new byte[buffer.limit()];
                buffer.get(out);
                getStream(handle).write(out);
            }
            return CEClient.Status.STATUS_OK;
        } catch(Throwable t) {
            return CEClient.Status.STATUS_FILE_WRITE_FAILED;
        }
    }
    
    /**
     * Empty arrays return STATUS_OK before the stream is looked up, even for a closed handle.
     */
    protected final CEClient.Status write(long handle, byte[] data) {
        try {
            if (data.length > 0) {
                getStream(handle).write(data);
            }
            return CEClient.Status.STATUS_OK;
        } catch(Throwable t) {
            return CEClient.Status.STATUS_FILE_WRITE_FAILED;
        }
    }

    /**
     * The stream must implement Seekable. Otherwise the cast fails and STATUS_FILE_SEEK_FAILED is
     * returned, as it is for a closed or unknown handle.
     */
    protected final CEClient.Status seek(long handle, long offset, Seekable.SeekDir dir) {
        try {
            Seekable seekable = (Seekable)getStream(handle);
            seekable.seek(offset, dir);
            return CEClient.Status.STATUS_OK;
        } catch(Throwable t) {
            return CEClient.Status.STATUS_FILE_SEEK_FAILED;
        }
    }
    
    /**
     * Returns -1 with STATUS_FILE_TELL_FAILED for a non-Seekable stream or a bad handle.
     */
    protected final long tell(long handle, CEClient.Status[] error) {
        try {
            long res = ((Seekable)getStream(handle)).tell();
            error[0] = CEClient.Status.STATUS_OK;
            return res;
        } catch(Throwable t) {
            error[0] = CEClient.Status.STATUS_FILE_TELL_FAILED;
            return -1L;
        }
    }
    
    /**
     * Closing first and clearing second means a failed closeStream leaves the stream registered.
     * After a successful close, every write of data and every seek on the handle fails, because
     * its slot is null.
     */
    protected final CEClient.Status close(long handle, int[] shapeIndices) {
        try {
            // close stream
            closeStream(getStream(handle), shapeIndices);
            
            // destroy stream
            destroyStream(handle);
            
            return CEClient.Status.STATUS_OK;
        } catch(Throwable t) {
            return CEClient.Status.STATUS_COULD_NOT_CLOSE_FILE;
        }
    }

    /**
     * No extra error attributes by default.
     */
    @Override
    public Map<String, Object> cgaErrorAttributes(int shapeID, int ruleFileIdx, int lineNumber, int columnNumber, String message) {
        return null;
    }
    
    /**
     * The CGA error, print and report open and close hooks report success by default.
     */
    protected CEClient.Status openCGAError(final String path) {
        return CEClient.Status.STATUS_OK;
    }
    
    protected CEClient.Status openCGAPrint(final String path) {
        return CEClient.Status.STATUS_OK;
    }
    
    protected CEClient.Status openCGAReport(final String path) {
        return CEClient.Status.STATUS_OK;
    }
    
    protected CEClient.Status closeCGAError() {
        return CEClient.Status.STATUS_OK;
    }
    
    protected CEClient.Status closeCGAPrint() {
        return CEClient.Status.STATUS_OK;
    }
    
    protected CEClient.Status closeCGAReport() {
        return CEClient.Status.STATUS_OK;
    }
    
    /**
     * valueOf(int) maps native ids by declaration order, so 5 is LAYER_X.
     */
    public static enum CoordSelector {
        PROJ_X,
        PROJ_Y,
        WGS84_LAT,
        WGS84_LON,
        WGS84_ALT_METER,
        LAYER_X,
        LAYER_Y,
        LAYER_Z;
        
        /**
         * Filled lazily by valuesro() and returned directly, so callers must not modify the array.
         */
        private static CoordSelector[] valuesro;

        /**
         * Cached copy of values(), avoiding a new array on every lookup.
         */
        final static public CoordSelector[] valuesro() {
            if (valuesro == null) {
                valuesro = CoordSelector.values();
            }
            return valuesro;
        }
        
        public static CoordSelector valueOf(int e) { return valuesro()[e]; }
    };
    
    /**
     * CGA y is treated as height and -z as projected y, and each value is divided by getToMeter().
     * With a factor of 0.3048 and cgaZ of -3.048, PROJ_Y is 10. The WGS84 cases unproject those
     * three values and return NaN if that throws. The LAYER cases go to getLayerCoord so
     * subclasses can supply them.
     */
    protected double cgaGetCoord(int shapeID, CoordSelector type, double cgaX, double cgaY, double cgaZ) {
        switch (type) {
            case PROJ_X:
                return (cgaX)/(coordSys.getToMeter());
            case PROJ_Y:
                return (-cgaZ)/(coordSys.getToMeter());
            case WGS84_LAT:
                try {
                    double it_x[] = { (cgaX)/(coordSys.getToMeter()) };
                    double it_y[] = { (-cgaZ)/(coordSys.getToMeter()) };
                    double it_h[] = { (cgaY)/(coordSys.getToMeter()) };

                    // Works in place on the one-element arrays: afterward x holds longitude, y
                    // latitude and h height, which is how the three cases read them.
                    coordSys.unproject3DLonLatDegHeight(it_x, it_y, it_h);

                    return it_y[0];
                } catch (Throwable th) {
                    return Double.NaN;
                }
            case WGS84_LON:
                try {
                    double it_x[] = { (cgaX)/(coordSys.getToMeter()) };
                    double it_y[] = { (-cgaZ)/(coordSys.getToMeter()) };
                    double it_h[] = { (cgaY)/(coordSys.getToMeter()) };

                    coordSys.unproject3DLonLatDegHeight(it_x, it_y, it_h);

                    return it_x[0];
                } catch (Throwable th) {
                    return Double.NaN;
                }
            case WGS84_ALT_METER:
                try {
                    double it_x[] = { (cgaX)/(coordSys.getToMeter()) };
                    double it_y[] = { (-cgaZ)/(coordSys.getToMeter()) };
                    double it_h[] = { (cgaY)/(coordSys.getToMeter()) };

                    coordSys.unproject3DLonLatDegHeight(it_x, it_y, it_h);

                    return it_h[0];
                } catch (Throwable th) {
                    return Double.NaN;
                }
            case LAYER_X:
                return getLayerCoord(shapeID, type, cgaX, cgaY, cgaZ);
            case LAYER_Y:
                return getLayerCoord(shapeID, type, cgaX, cgaY, cgaZ);
            case LAYER_Z:
                return getLayerCoord(shapeID, type, cgaX, cgaY, cgaZ);
            default:
                throw new IllegalArgumentException(type.name());
        }
    }
    
    /**
     * By default the layer coordinates are the CGA ones unchanged, and any other selector gives 0.
     */
    @Override
    public double getLayerCoord(int shapeID, CoordSelector type, double cgaX, double cgaY, double cgaZ) {
        switch (type) {
            case LAYER_X:
                return cgaX;
            case LAYER_Y:
                return cgaY;
            case LAYER_Z:
                return cgaZ;
            default:
                return 0;
        }
    }
    
    /**
     * Never null, because the constructor substitutes the null projection.
     */
    public CoordSys getCoordSys() {
        return coordSys;
    }
    
    /**
     * Reports no tracked memory and no extra info.
     */
    public long getMemoryTrackerSize() {
        return 0;
    }
    
    public String getMemoryTrackerInfo() {
        return null;
    }
    
    /**
     * Final, so every subclass is tracked under its short class name.
     */
    @Override
    public final String getMemoryTrackerName() {
        return TextUtilities.getShortClassName(this);
    }
    
    /**
     * The order is part of the native protocol, because _progress returns the ordinal.
     */
    public enum Continuation {
        CONTINUE,
        CANCEL_AND_FINISH,
        CANCEL_ASAP,
    }
    
}
