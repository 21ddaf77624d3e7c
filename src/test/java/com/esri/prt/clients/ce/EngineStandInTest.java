package com.esri.prt.clients.ce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.corebounce.video.Frame;
import org.corebounce.video.RGB8Frame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import com.esri.cgac.AbstractCodecInfo;

/** The engine as the plug-in sees it: its codec catalogue and a texture read from a stream. */
@ExtendWith(Started.class)
class EngineStandInTest {

	@Test
	void codecCatalogueIsTheDeclaredOne() {
		final List<String> rows = new ArrayList<>();
		for (final EncoderInfo info : CEClient.getEncoderInfos())
			rows.add(row(info));
		for (final DecoderInfo info : CEClient.getDecoderInfos())
			rows.add(row(info));
		rows.sort(null);
		assertEquals("""
				com.esri.prt.codecs.ce.AttributeUsageEncoder|Attribute usage|CT_STRING||{errorHandling=0, trackReadAttributes=true}
				com.esri.prt.codecs.ce.GeometryEncoder|Geometry|CT_GEOMETRY||{errorHandling=0, origin=[0.0, 0.0, 0.0]}
				com.esri.prt.codecs.ce.RenderEncoder|Render|CT_GEOMETRY||{editModels=[], errorHandling=0}
				com.esri.prt.codecs.ce.ShapeRenderEncoder|Shape render|CT_GEOMETRY||{errorHandling=0, matBitMask=0, shapeIDs=[]}
				com.esri.prt.codecs.ce.ShapeTreeEncoder|Shape tree|CT_SHAPETREE||{errorHandling=0, origin=[0.0, 0.0, 0.0]}
				com.esri.prt.core.AttributeEvalEncoder|Attribute evaluation|CT_STRING||{errorHandling=0, name=attributes, shapeId=0}
				com.esri.prt.core.CGAErrorEncoder|Errors|CT_STRING||{errorHandling=0, name=errors}
				com.esri.prt.core.CGAPrintEncoder|Print output|CT_STRING||{errorHandling=0, name=print}
				com.esri.prt.core.CGAReportEncoder|Reports|CT_STRING||{errorHandling=0, name=reports}
				standin.OBJDecoder|Wavefront OBJ|CT_GEOMETRY|obj
				standin.OBJEncoder|Wavefront OBJ|CT_GEOMETRY|obj|{baseName=model, errorHandling=0, faces=polygons, layerEnabled=[true], scale=1.0}
				standin.RuleFileDecoder|Rule file|CT_CGB|cga,cgb
				standin.RulePackageDecoder|Rule package|CT_CGB|rpk
				standin.TextureDecoder|Texture|CT_TEXTURE|ppm,pgm,tif
				standin.TextureEncoder|Texture|CT_TEXTURE|tif,ppm,pgm|{textureFlipH=true, textureName=texture.tif}""",
				String.join("\n", rows));
	}

	/** id|name|content type|extensions, for an encoder also |{default options}. */
	private static String row(final AbstractCodecInfo info) {
		String row = String.join("|", info.getID(), info.getEncoderName(), info.getContentType().name(),
				String.join(",", info.getFileExtensions()));
		if (info instanceof EncoderInfo) {
			final Map<String, Object> defaults = new TreeMap<>();
			((EncoderInfo) info).getDefaults(defaults);
			final Map<String, String> shown = new TreeMap<>();
			defaults.forEach((k, v) -> shown.put(k, Arrays.deepToString(new Object[] { v }).replaceAll("^\\[|\\]$", "")));
			row += "|" + shown;
		}
		return row;
	}

	@Test
	void ppmStreamReadsAsItsPixels() throws Exception {
		final byte[] rgb = { 1, 2, 3, (byte) 255, (byte) 128, 0, 10, 20, 30, 40, 50, 60 };
		final byte[] header = "P6\n# made for the test\n2 2\n255\n".getBytes(StandardCharsets.US_ASCII);
		final byte[] ppm = Arrays.copyOf(header, header.length + rgb.length);
		System.arraycopy(rgb, 0, ppm, header.length, rgb.length);

		final Frame frame = CEClient.readTexture(new ByteArrayInputStream(ppm), "made.ppm", null);
		assertEquals(RGB8Frame.class, frame.getClass());
		assertEquals(List.of(2, 2), List.of(frame.dimI, frame.dimJ));
		final ByteBuffer pixels = frame.pixels.duplicate();
		pixels.clear();
		final byte[] read = new byte[pixels.remaining()];
		pixels.get(read);
		assertArrayEquals(rgb, read);
	}
}
