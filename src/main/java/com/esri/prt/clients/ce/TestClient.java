package com.esri.prt.clients.ce;

import com.procedural.cityengine.version.CEFolder;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.corebounce.collections.DoubleList;
import org.corebounce.collections.IntList;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NativeOutOfMemoryException;

/**
 * Client that runs a single generation directly through the low-level prt JNI interface.
 */

public class TestClient {

	private final AbstractCallbacks callbacks;

	public static final Map<String, Object> GO_TRACK_ATTRIBUTES = new HashMap<>();
	static {GO_TRACK_ATTRIBUTES.put("trackReadAttributes", Boolean.TRUE);}

	private static final EncoderOptions OPTS_ATTRIBUTES_ENCODER;
	private static final EncoderOptions OPTS_PRINT_ENCODER;
	private static final EncoderOptions OPTS_REPORT_ENCODER;
	private static final EncoderOptions OPTS_USAGE_INFO_ENCODER;
	private static final EncoderOptions OPTS_ERROR_ENCODER;
	static {
		OPTS_ATTRIBUTES_ENCODER = new EncoderOptions(CEClient.getEncoderInfo("com.esri.prt.core.AttributeEvalEncoder"));
		OPTS_PRINT_ENCODER = new EncoderOptions(CEClient.getEncoderInfo("com.esri.prt.core.CGAPrintEncoder"));
		OPTS_REPORT_ENCODER = new EncoderOptions(CEClient.getEncoderInfo("com.esri.prt.core.CGAReportEncoder"));
		OPTS_USAGE_INFO_ENCODER = new EncoderOptions(CEClient.getEncoderInfo("com.esri.prt.codecs.ce.AttributeUsageEncoder"));
		OPTS_ERROR_ENCODER = new EncoderOptions(CEClient.getEncoderInfo("com.esri.prt.core.CGAErrorEncoder"));

		// The print encoder keeps its default errorHandling; the other four are set to NONE.
		OPTS_ATTRIBUTES_ENCODER.put("errorHandling", IPRTDelegate.ErrorHandling.NONE);
		OPTS_REPORT_ENCODER.put("errorHandling", IPRTDelegate.ErrorHandling.NONE);
		OPTS_USAGE_INFO_ENCODER.put("errorHandling", IPRTDelegate.ErrorHandling.NONE);
		OPTS_ERROR_ENCODER.put("errorHandling", IPRTDelegate.ErrorHandling.NONE);
	}

	/**
	 * Attribute evaluation and print output run together; the short generate overload uses this
	 * list.
	 */
	public static final EncoderOptionsList DEFAULT_ENCODER = new EncoderOptionsList(OPTS_ATTRIBUTES_ENCODER, OPTS_PRINT_ENCODER);
	public static final EncoderOptionsList REPORT_ENCODER = new EncoderOptionsList(OPTS_REPORT_ENCODER);
	public static final EncoderOptionsList ATTR_USAGE_ENCODER = new EncoderOptionsList(OPTS_USAGE_INFO_ENCODER);
	public static final EncoderOptionsList ERROR_ENCODER = new EncoderOptionsList(OPTS_ERROR_ENCODER);
	
	
	public TestClient(AbstractCallbacks delegate) {
		callbacks = delegate;
	}

	public void generate(
			URI uri, final MeshWrapper mesh, final String startRule, final int seed,
			final Map<String, Object> shapeAttrs) throws CEClientException, NativeOutOfMemoryException {
		// Short form with no extra attributes and the default encoders.
		generate(uri, mesh, startRule, seed, shapeAttrs, AbstractCallbacks.EMPTY_Map, DEFAULT_ENCODER);
	}

	
	/**
	 * Generates the model for the given mesh from the rule file, start rule and seed.
	 * 
	 * @param uri the rule file
	 * @param mesh the initial shape
	 * @param startRule the start rule
	 * @param seed the random seed
	 * @param shapeAttrs for the attributes of the shape passed in, may be null
	 * @param ea additional attributes passed after the encoder options
	 * @param encs the encoders to use
	 * @throws CEClientException in case of any error 
	 */
	public void generate(	URI uri, final MeshWrapper mesh, final String startRule, final int seed,
			final Map<String,Object> shapeAttrs, final Map<String,Object> ea, final EncoderOptionsList encs)
			throws CEClientException, NativeOutOfMemoryException {
	
		// 1. INIT
		final MegaString strings = new MegaString(startRule);
		// Capacity 2 + encs.size(): one map for the shape attributes, one per encoder's options
		// and one for ea.
		final MegaMap attrs = new MegaMap(strings, 2 + encs.size(), false);

		final WSResolveMap map = WSResolveMap.getDefault();
		// When shapeAttrs is given, the rule keys below are written into the caller's map, replacing any
		// entries with the same names.
		final Map<String, Object> attrMap = (shapeAttrs == null) ? new HashMap<String, Object>() : shapeAttrs;

		// output buffers
		final DoubleList verts = new DoubleList();
		final IntList indices = new IntList();
		final IntList holesPerMeshCounts = new IntList();
		final int[][] tcIndicesPerMeshCounts = new int[GenerateSlice.UVSETS_COUNT][];
		final DoubleList[] texCoords = new DoubleList[GenerateSlice.UVSETS_COUNT];
		final IntList[] tcIndices = new IntList[GenerateSlice.UVSETS_COUNT];
		final IntList fcs = new IntList();						// face counts
		final IntList holes = new IntList();
		final int[] texturesPerMesh = new int[1];
		final int[] vertexPerMeshCounts = new int[1];
		final int[] indicesPerMeshCounts = new int[1];
		final int[][] texCoordsPerMeshCounts = new int[GenerateSlice.UVSETS_COUNT][];
		final int[] facePerMeshCounts = new int[1];
		
		// Three slots per output array, each holding a one-element int[] or an empty list passed
		// to the native call.
		for(int i=0;i<GenerateSlice.UVSETS_COUNT;++i) {
			texCoordsPerMeshCounts[i] = new int[1];
			tcIndicesPerMeshCounts[i] = new int[1];
			texCoords[i] = new DoubleList();
			tcIndices[i]=new IntList();
		}

		// Init attributes
		attrMap.put("/ce/rule/ruleFile", uri.toASCIIString());
		attrMap.put("/ce/rule/startRule", startRule);
		attrMap.put("/ce/rule/randomSeed", seed);
		attrMap.put("/ce/rule/name", startRule);

		// 2. SINGLE FACE SHAPE
		verts.addAll(mesh.getVertices());
		// This is the length of the flat coordinate array, not a vertex count.
		vertexPerMeshCounts[0] = mesh.getVertices().length;
		indices.addAll(mesh.getIndices());
		indicesPerMeshCounts[0] = mesh.getIndices().length;
		fcs.addAll(mesh.getFaceCounts());
		// facePerMeshCounts is the mesh's face count, and holesPerMeshCounts gets a single 0 entry
		// for the one initial shape.
		facePerMeshCounts[0] = mesh.getFaceCount();
		holesPerMeshCounts.add(0);

		// 3. OUTPUT BUFFERS EMPTY
		texturesPerMesh[0]=0;
		for(int i=0;i<GenerateSlice.UVSETS_COUNT;++i) {
			texCoordsPerMeshCounts[i][0]=0;
			tcIndicesPerMeshCounts[i][0]=0;
		}

		// 4. SETUP RESOLVE MAP & ATTRIBUTE MAP
		attrs.add(attrMap, 1);

		final int[] ids = new int[encs.size()];
		final String[] encNames = new String[ids.length];
		// Encoder options and ea are only added when there is room for all encoders plus ea.
		// Otherwise none are added and ids stays all zeros.
		if(attrs.hasSpace(ids.length + 1)) {
			for(int i=0; i<ids.length; ++i) {
				final EncoderOptions e = encs.get(i);
				encNames[i] = e.getEncoderInfo().getID();
				// The encoder ID is registered before its options map is added. The returned index
				// goes into ids, the last argument to _generate.
				ids[i] = attrs.getOrCreate(encNames[i]);
				CEClient.validate(e);
				attrs.add(e, 1);
			}
			attrs.add(ea, 1);
		}
		
		// 5. GENERATE
 		final int s = CEClient._generate(this.callbacks.getNativeHandle(), PRTCache.getDefault().getNativeHandle(),
 				attrs.getChars(), attrs.getStarts(),
 				map.getFilenameChars(), map.getFilenameStarts(),
 				verts._getArray(), indices._getArray(), (int[])fcs.toSimpleArray(), holes._getArray(), holesPerMeshCounts._getArray(),
 				texCoords[0]._getArray(), texCoords[1]._getArray(), texCoords[2]._getArray(),
 				tcIndices[0]._getArray(), tcIndices[1]._getArray(), tcIndices[2]._getArray(),
 				
 						ClassUtilities.EMPTY_intA, ClassUtilities.EMPTY_intA,
 						
 				texturesPerMesh, 
 				vertexPerMeshCounts, indicesPerMeshCounts, 
 				texCoordsPerMeshCounts[0], texCoordsPerMeshCounts[1], texCoordsPerMeshCounts[2], 
 				tcIndicesPerMeshCounts[0], tcIndicesPerMeshCounts[1], tcIndicesPerMeshCounts[2], facePerMeshCounts, 0L, null, 
			null,
				null,
				attrs.bkeys._getArray(), attrs.bvals.toPackedByteArray(), attrs.bcount, attrs.bStarts._getArray(),
				attrs.ikeys._getArray(), attrs.ivals._getArray(), attrs.icount, attrs.iStarts._getArray(),
				attrs.dkeys._getArray(), attrs.dvals._getArray(), attrs.dcount, attrs.dStarts._getArray(),
				attrs.skeys._getArray(), attrs.svals._getArray(), attrs.scount, attrs.sStarts._getArray(),
				map.getResolveMap(), map.getProjectResolveMapCount(), new int[]{map.getIndex(CEFolder.getCurrentProject())},
				ids);
 		// Change flags are updated from the status before check, so they are applied even when
 		// check rejects the status.
 		CEClient.updateResolveMapChangedFlags(map, s);
		CEClient.check(s);
 		
	}
}
