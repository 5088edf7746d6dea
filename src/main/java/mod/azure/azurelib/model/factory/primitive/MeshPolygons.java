/*
 * Turns a raw poly mesh into flat arrays of quads that can be read by index. bake mirrors and
 * scales the positions and resolves each polygon's corners to position, normal and UV indices. It
 * splits each polygon with quadsFor, then appends per-corner normals and UVs plus one UV box per
 * quad. Triangles and ear-clipped pieces are stored as degenerate quads that repeat their last
 * corner, so every quad holds exactly four corners. The record keeps its own copies of its arrays:
 * whole-array accessors return copies, while the indexed getters read in place.
 */
package mod.azure.azurelib.model.factory.primitive;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;

import mod.azure.azurelib.loading.json.raw.PolyMesh;
import mod.azure.azurelib.loading.json.raw.PolysUnion;

/**
 * positions holds x, y, z per vertex. For each quad, cornerPositions holds four position indices,
 * cornerNormals twelve floats, cornerUvs eight floats and uvBounds four floats (minU, minV, maxU,
 * maxV), so corner k of quad q is cornerPositions[q * 4 + k].
 */
public record MeshPolygons(int quadCount, float[] positions, int[] cornerPositions, float[] cornerNormals, float[] cornerUvs, float[] uvBounds) {
	/**
	 * Cloning here keeps later writes to the caller's arrays out of the record; a null array
	 * throws NullPointerException at clone.
	 */
	public MeshPolygons {
		positions = positions.clone();
		cornerPositions = cornerPositions.clone();
		cornerNormals = cornerNormals.clone();
		cornerUvs = cornerUvs.clone();
		uvBounds = uvBounds.clone();
	}

	/**
	 * Each whole-array accessor allocates a fresh copy per call; use the indexed getters in hot
	 * loops.
	 */
	@Override
	public float[] positions() {
		return this.positions.clone();
	}

	@Override
	public int[] cornerPositions() {
		return this.cornerPositions.clone();
	}

	@Override
	public float[] cornerNormals() {
		return this.cornerNormals.clone();
	}

	@Override
	public float[] cornerUvs() {
		return this.cornerUvs.clone();
	}

	@Override
	public float[] uvBounds() {
		return this.uvBounds.clone();
	}

	/**
	 * Indexes the flat array directly, so vertex i's y is position(i * 3 + 1).
	 */
	public float position(int index) {
		return this.positions[index];
	}

	public int cornerPosition(int index) {
		return this.cornerPositions[index];
	}

	public float cornerNormal(int index) {
		return this.cornerNormals[index];
	}

	public float cornerUv(int index) {
		return this.cornerUvs[index];
	}

	public float uvBound(int index) {
		return this.uvBounds[index];
	}

	// Corner orders by corner count: a triangle repeats its last corner to fill a quad.
	private static final int[][] TRIANGLE = {{0, 1, 2, 2}};
	private static final int[][] QUAD = {{0, 1, 2, 3}};

	public int positionCount() {
		return this.positions.length / 3;
	}

	/**
	 * Bakes a poly mesh into quads. Positions are mirrored on X and scaled by 1/16,
	 * normals are mirrored on X, and UVs are divided by the texture size unless the
	 * mesh uses normalized UVs.
	 */
	public static MeshPolygons bake(PolyMesh poly, float textureWidth, float textureHeight) {
		final float[] positions = convertPositions(poly.positions());
		final var cornerPositions = new IntArrayList();
		final var cornerNormals = new FloatArrayList();
		final var cornerUvs = new FloatArrayList();
		final var uvBounds = new FloatArrayList();
		final boolean normalizedUv = poly.usesNormalizedUVs();
		// Example: textureWidth 64 gives invW 1/64, so u = 32 becomes 0.5; a non-positive size or
		// normalized UVs leave UVs unscaled.
		final float invW = normalizedUv || textureWidth <= 0F ? 1F : 1F / textureWidth;
		final float invH = normalizedUv || textureHeight <= 0F ? 1F : 1F / textureHeight;

		final PolysUnion polys = poly.polysUnion();
		final int positionCount = positions.length / 3;
		// The empty result still carries the converted positions, though it has no quads.
		if (polys == null || positionCount == 0)
			return new MeshPolygons(0, positions, new int[0], new float[0], new float[0], new float[0]);

		final int[][][] polygons;
		if (polys.type() != null) {
			// Fixed poly type: corners are sequential, and each uses one index for
			// position, normal and uv.
			final int corners = polys.type().cornerCount();
			// Example: 10 positions with 4-corner polys give 2 polygons; integer division leaves
			// positions 8 and 9 unused.
			polygons = new int[positionCount / corners][corners][];
			for (int f = 0; f < polygons.length; f++)
				for (int c = 0; c < corners; c++) {
					final int vi = f * corners + c;
					polygons[f][c] = new int[]{vi, vi, vi};
				}
		} else {
			// Union corners are {position, normal, uv} index triples, read below as corner[0],
			// corner[1] and corner[2].
			polygons = polys.union();
		}
		final float[] faceNormal = new float[3];
		for (int[][] polygon : polygons) {
			if (polygon == null || polygon.length < 3)
				continue;
			// A single out-of-range or null corner drops the whole polygon rather than emitting a
			// broken quad.
			if (!validPositions(polygon, positionCount))
				continue;
			// The mirror on X reverses the winding, so the face normal is negated where it stands in for a normal.
			computeFaceNormal(positions, polygon, faceNormal);
			// The values in each quad are corner indices into polygon, not position indices.
			for (int[] quad : quadsFor(positions, polygon, faceNormal)) {
				float minU = Float.POSITIVE_INFINITY, minV = Float.POSITIVE_INFINITY;
				float maxU = Float.NEGATIVE_INFINITY, maxV = Float.NEGATIVE_INFINITY;
				for (int k : quad) {
					final int[] corner = polygon[k];
					cornerPositions.add(corner[0]);
					// A stored normal is mirrored on X like the positions and renormalized. A
					// missing, zero-length or non-finite one falls back to the negated face
					// normal.
					final double[] normal = vectorOrNull(poly.normals(), corner[1], 3);
					if (normal != null) {
						final double nx = -normal[0];
						final double ny = normal[1];
						final double nz = normal[2];
						final double magnitude = Math.sqrt(nx * nx + ny * ny + nz * nz);
						if (magnitude > 1.0E-6D && Double.isFinite(magnitude)) {
							cornerNormals.add((float) (nx / magnitude));
							cornerNormals.add((float) (ny / magnitude));
							cornerNormals.add((float) (nz / magnitude));
						} else {
							cornerNormals.add(-faceNormal[0]);
							cornerNormals.add(-faceNormal[1]);
							cornerNormals.add(-faceNormal[2]);
						}
					} else {
						cornerNormals.add(-faceNormal[0]);
						cornerNormals.add(-faceNormal[1]);
						cornerNormals.add(-faceNormal[2]);
					}
					// A missing or too-short UV entry yields (0, 0) rather than skipping the
					// corner.
					final double[] uv = vectorOrNull(poly.uvs(), corner[2], 2);
					final float u = uv == null ? 0F : (float) uv[0] * invW;
					final float v = uv == null ? 0F : (float) uv[1] * invH;
					cornerUvs.add(u);
					cornerUvs.add(v);
					minU = Math.min(minU, u);
					minV = Math.min(minV, v);
					maxU = Math.max(maxU, u);
					maxV = Math.max(maxV, v);
				}
				// A degenerate quad repeats a corner, so its box equals the triangle's own UV box.
				uvBounds.add(minU);
				uvBounds.add(minV);
				uvBounds.add(maxU);
				uvBounds.add(maxV);
			}
		}
		// cornerPositions gains four entries per emitted quad, so dividing by 4 gives the quad
		// count.
		return new MeshPolygons(cornerPositions.size() / 4, positions, cornerPositions.toIntArray(),
				cornerNormals.toFloatArray(), cornerUvs.toFloatArray(), uvBounds.toFloatArray());
	}

	/**
	 * Corner-index quads a polygon splits into: a triangle becomes one degenerate quad,
	 * a quad stays whole (rotated by one corner when corner 1 or 3 is reflex), and
	 * larger polygons are ear-clipped.
	 */
	static int[][] quadsFor(float[] positions, int[][] polygon, float[] normal) {
		final int corners = polygon.length;
		if (corners == 3)
			return TRIANGLE;
		if (corners == 4) {
			final boolean reflex1 = isReflex(positions, polygon, 1, normal);
			final boolean reflex3 = isReflex(positions, polygon, 3, normal);
			// A reflex corner 1 or 3 makes the quad concave; the rotated order starts at corner 1
			// instead of corner 0.
			return reflex1 || reflex3 ? QUAD_ROTATED : QUAD;
		}
		return earClip(positions, polygon, normal);
	}

	private static final int[][] QUAD_ROTATED = {
			{1, 2, 3, 0}
	};
	// Tolerance for the signed turn tests.
	private static final float EPSILON = 1.0e-9F;

	/** Whether {@code polygon[index]} bends against the face normal. */
	private static boolean isReflex(float[] positions, int[][] polygon, int index, float[] normal) {
		final int count = polygon.length;
		// Neighbours wrap around, so for a 4-corner polygon index 3 compares corners 2, 3 and 0.
		return turn(positions, polygon[(index + count - 1) % count][0], polygon[index][0], polygon[(index + 1) % count][0], normal) < -EPSILON;
	}

	/** Signed turn at corners {@code a,b,c} projected on the face normal (ccw = positive). */
	private static float turn(float[] positions, int a, int b, int c, float[] normal) {
		a *= 3;
		b *= 3;
		c *= 3;
		final float abx = positions[b] - positions[a];
		final float aby = positions[b + 1] - positions[a + 1];
		final float abz = positions[b + 2] - positions[a + 2];
		final float bcx = positions[c] - positions[b];
		final float bcy = positions[c + 1] - positions[b + 1];
		final float bcz = positions[c + 2] - positions[b + 2];
		// The cross product of ab and bc is projected on the normal. Example: a=(0,0,0),
		// b=(1,0,0), c=(1,1,0) with normal (0,0,1) gives 1, a counter-clockwise turn.
		return (aby * bcz - abz * bcy) * normal[0]
				+ (abz * bcx - abx * bcz) * normal[1]
				+ (abx * bcy - aby * bcx) * normal[2];
	}

	/** Whether corner point {@code p} lies inside (boundary counts) ccw triangle {@code a,b,c}. */
	private static boolean inTriangle(float[] positions, int a, int b, int c, int p, float[] normal) {
		// p is inside, or on an edge, when it lies left of or on all three edges, with EPSILON
		// allowing for rounding.
		return turn(positions, a, b, p, normal) >= -EPSILON
				&& turn(positions, b, c, p, normal) >= -EPSILON
				&& turn(positions, c, a, p, normal) >= -EPSILON;
	}

	/**
	 * Ear-clips a polygon by corner index into triangles stored as degenerate quads.
	 * Whatever remains once no ear is found is fanned from its first corner.
	 */
	private static int[][] earClip(float[] positions, int[][] polygon, float[] normal) {
		final IntArrayList remaining = new IntArrayList(polygon.length);
		for (int k = 0; k < polygon.length; k++)
			remaining.add(k);
		// An n-corner polygon yields n - 2 triangles; each clip removes one corner and adds one
		// quad, and the fan below adds the rest.
		final int[][] quads = new int[polygon.length - 2][];
		int quadCount = 0;
		// The guard caps the work at n² clipping passes even if a pass keeps succeeding.
		for (int guard = polygon.length * polygon.length; remaining.size() > 3 && guard-- > 0; ) {
			final int count = remaining.size();
			boolean clipped = false;
			for (int i = 0; i < count; i++) {
				final int pi = remaining.getInt((i + count - 1) % count);
				final int ci = remaining.getInt(i);
				final int ni = remaining.getInt((i + 1) % count);
				final int pp = polygon[pi][0];
				final int pc = polygon[ci][0];
				final int pn = polygon[ni][0];
				// Collinear and reflex corners cannot be ears, so only strictly convex turns go on
				// to the containment test.
				if (turn(positions, pp, pc, pn, normal) <= EPSILON)
					continue;
				boolean ear = true;
				for (int k = 0; k < count && ear; k++) {
					final int ki = remaining.getInt(k);
					if (ki == pi || ki == ci || ki == ni)
						continue;
					final int pk = polygon[ki][0];
					// Corners that reuse one of the triangle's positions would always test as
					// inside, so they are skipped.
					if (pk == pp || pk == pc || pk == pn)
						continue;
					ear = !inTriangle(positions, pp, pc, pn, pk, normal);
				}
				if (!ear)
					continue;
				quads[quadCount++] = new int[]{pi, ci, ni, ni};
				// Removing the clipped corner changes its neighbours, so the scan restarts from
				// the top of the outer loop.
				remaining.removeInt(i);
				clipped = true;
				break;
			}
			if (!clipped)
				break;
		}
		// Fans the leftover corners from the first one: r corners give r - 2 quads, and exactly
		// three corners give a single quad.
		for (int k = 1; k + 1 < remaining.size(); k++)
			quads[quadCount++] = new int[]{remaining.getInt(0), remaining.getInt(k), remaining.getInt(k + 1), remaining.getInt(k + 1)};
		return quadCount == quads.length ? quads : Arrays.copyOf(quads, quadCount);
	}

	private static float[] convertPositions(double[][] source) {
		final float[] out = new float[source.length * 3];
		for (int i = 0; i < source.length; i++) {
			final double[] p = source[i];
			final double x = p.length > 0 ? p[0] : 0D;
			final double y = p.length > 1 ? p[1] : 0D;
			final double z = p.length > 2 ? p[2] : 0D;
			// Example: the point (16, 8, -4) becomes (-1, 0.5, -0.25); missing components count as
			// 0.
			out[i * 3] = (float) (-x / 16D);
			out[i * 3 + 1] = (float) (y / 16D);
			out[i * 3 + 2] = (float) (z / 16D);
		}
		return out;
	}

	private static boolean validPositions(int[][] polygon, int positionCount) {
		for (int[] corner : polygon)
			if (corner == null || corner[0] < 0 || corner[0] >= positionCount)
				return false;
		return true;
	}

	private static double[] vectorOrNull(double[][] source, int index, int length) {
		// An out-of-range index or an entry shorter than length returns null, which bake treats as
		// absent data.
		if (index < 0 || index >= source.length)
			return null;
		final double[] value = source[index];
		return value == null || value.length < length ? null : value;
	}

	/** Newell's method; falls back to +Y for a degenerate polygon. */
	private static void computeFaceNormal(float[] positions, int[][] polygon, float[] out) {
		float x = 0F;
		float y = 0F;
		float z = 0F;
		for (int i = 0; i < polygon.length; i++) {
			final int a = polygon[i][0] * 3;
			final int b = polygon[(i + 1) % polygon.length][0] * 3;
			// Newell's sums give a vector normal to the polygon that is twice its area, and they
			// stay valid for non-planar or concave polygons.
			x += (positions[a + 1] - positions[b + 1]) * (positions[a + 2] + positions[b + 2]);
			y += (positions[a + 2] - positions[b + 2]) * (positions[a] + positions[b]);
			z += (positions[a] - positions[b]) * (positions[a + 1] + positions[b + 1]);
		}
		final float length = (float) Math.sqrt(x * x + y * y + z * z);
		// A zero-area polygon gets +Y here, which bake stores as -Y after negation.
		if (length < 1.0E-12F) {
			out[0] = 0F;
			out[1] = 1F;
			out[2] = 0F;
			return;
		}
		out[0] = x / length;
		out[1] = y / length;
		out[2] = z / length;
	}
}
