/*
 * Renders the target's scene groups in software each frame. renderFrame transforms each visible
 * group into view space, culls groups and faces, picks a level-of-detail list by distance, and
 * queues enabled faces with a depth sort key. After sorting, each queued face's matrix is turned
 * into fixed-point fields that projectVertex, clipEdge and computeTexCoords read, so those helpers
 * only give correct results after that per-face setup. Triangles are rejected by outcode or
 * back-face test, split at the near plane, optionally subdivided, and handed to the shared
 * TriangleRasterizer through its vertexA/B/C fields. The constructor precomputes 64x64 diffuse and
 * specular lookup tables from the lights.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Software renderer that transforms, clips, depth-sorts and rasterizes the faces of a scene.
 */
public final class SoftwareRenderer extends RenderNode {
	/**
	 * Scratch vertices that receive the two near-plane intersection points; they are reused for
	 * every clipped triangle, so their contents only last until the next clip.
	 */
	private Vertex tempVertexA = new Vertex(), tempVertexB = new Vertex();
	/**
	 * Midpoint vertices for subdivide, one slot per recursion level; eight slots each because
	 * subdivide caps the depth at 8.
	 */
	private Vertex[] subdivA, subdivB, subdivC;
	
	private TriangleRasterizer rasterizer;
	private int     polyCount;
	
	/**
	 * Holds the diffuse and specular lookup tables filled by the constructor, indexed over a 64x64
	 * grid.
	 */
	ColorBuffer     colorBuffer;
	/**
	 * texMatrix0..5 hold the first two rows of the pivot-times-face matrix in 16.16 shifted right
	 * by 5, leaving 11 fractional bits for computeTexCoords.
	 */
	int texMatrix0, texMatrix1, texMatrix2, 
		texMatrix3, texMatrix4, texMatrix5, 
		scanBuffer[];
	
	
	/**
	 * Upper bound on subdivision levels; renderFrame sets 1000, so the cap of 8 inside subdivide
	 * is what limits recursion.
	 */
	private int subdivDepth;
	private SubdivisionState subdivState;
	
	/**
	 * Stays true until the first face in the sorted queue that fails the opaque test, so
	 * rasterizer.opaquePass is switched off at most once per frame.
	 */
	private boolean frameReady;
	private int viewWidth, viewHeight, focalLength, centerX, centerY;
	
	/**
	 * True only when the material's lighting mode is above 2 and it is not specular; it enables
	 * normal interpolation and environment coordinates.
	 */
	private boolean interpolateExtras;
	boolean specularPass;
	private Vector3 tempVec1 = new Vector3(), tempVec2 = new Vector3();
	private Matrix4 tempMatrixA = new Matrix4(), tempMatrixB = new Matrix4();
	/**
	 * Rotation terms carry 13 fractional bits (times 8192) and offsets are 16.16; for example m00
	 * = 0.5 gives viewM0 = 4096 and m03 = 2.0 gives viewOffX = 131072.
	 */
	private int 
		viewM0, viewM1, viewM2, viewOffX, 
		viewM4, viewM5, viewM6, viewOffY, 
		viewM8, viewM9, viewM10, viewOffZ;
	
	/**
	 * Creates a new software renderer with a render target and color buffer.
	 */
	public SoftwareRenderer(RenderTarget target) {
		super(0, target);
		// One int per target pixel.
		scanBuffer = new int[target.width * target.height];
		colorBuffer = new ColorBuffer();
		
		// precompute the lighting lookup table
		ObjectList lights = this.target.lights;
		int ambient = this.target.ambientColor;
		
		// -- split light colors into components
		int[] ldR, ldG, ldB, lsR, lsG, lsB;
		float[] snd, shi;
		int ambR, ambG, ambB;
		
		Vector3 halfViewer = new Vector3();
		
		ambR = ColorUtil.red(ambient);
		ambG = ColorUtil.green(ambient);
		ambB = ColorUtil.blue(ambient);
		
		// Light colors are split into channels once here so the 4096-cell loop below does not
		// unpack them repeatedly.
		ldR = new int[lights.size];
		ldG = new int[lights.size];
		ldB = new int[lights.size];
		lsR = new int[lights.size];
		lsG = new int[lights.size];
		lsB = new int[lights.size];
		snd = new float[lights.size];
		shi = new float[lights.size];
		
		for (int i = 0; i < lights.size; i++) {
			Light light = (Light) lights.get(i);
			
			ldR[i] = ColorUtil.red(light.diffuseColor);
			ldG[i] = ColorUtil.green(light.diffuseColor);
			ldB[i] = ColorUtil.blue(light.diffuseColor);
			
			lsR[i] = ColorUtil.red(light.specularColor);
			lsG[i] = ColorUtil.green(light.specularColor);
			lsB[i] = ColorUtil.blue(light.specularColor);
			
			// Specular level is normalized to 0..1; shininess carries 12 fractional bits, is
			// clamped to at least .01 and inverted, so the exponent is at most 100. Example:
			// shininess 2048 gives 0.5 and an exponent of 2.
			snd[i] = light.specularLevel / 255.0f;
			shi[i] = light.shininess / (float)(1 << 12);
			shi[i] = shi[i] < .01f ? .01f : shi[i];
			shi[i] = 1 / shi[i];
		}
		
		ColorBuffer buf = colorBuffer;
		float x, y, z, specular;
		int py, px, index, intensity, diffR, diffG, diffB, specR, specG, specB;
		
		// -- fill the 64x64 lookup table
		for (py = -32; py < 32; py++) {
			for (px = -32; px < 32; px++) {
				// Row-major cell index in 0..4095: px = -32, py = -32 gives 0 and px = 31, py = 31
				// gives 4095.
				index = (py + 32 << 6) + px + 32;
				// The grid step is 1/32, so x and y span -1 to about 0.97; z is one minus the
				// distance from the center, forced to 0 outside the unit circle.
				x = px * .03125f;
				y = py * .03125f; 
				z = (1 - MathUtil.sqrt(x * x + y * y, 30));
				if (z > 0) z *= 1;
					else z = 0;
					
				// Every cell starts from the ambient color, so cells no light reaches keep it.
				diffR = ambR;
				diffG = ambG;
				diffB = ambB;
				specB = specG = specR = 0;
			
				// Each light adds diffuse light scaled by intensity/256 and specular light, per
				// channel.
				for (int i = 0; i < lights.size; i++) {
					Light light = (Light) lights.get(i);
					halfViewer.set(x, y, z);
					
					// Dot product of the light direction with the cell vector, scaled to 255;
					// negative values (facing away) count as zero.
					intensity = (int) (255 * Vector3.dot(light.direction, halfViewer));
					if (intensity < 0) intensity = 0;
					
					// diffuse component
					diffR += ldR[i] * intensity >> 8;
					diffG += ldG[i] * intensity >> 8;
					diffB += ldB[i] * intensity >> 8;
					
					// specular component
					specular = (snd[i]) * MathUtil.pow(intensity / 255.0f, (int) shi[i]);
					// specular = level * (intensity/255)^exponent with the exponent truncated to
					// int; at intensity 255 each channel gains the light's specular color times
					// its level.
					specR += (int) (lsR[i] * specular);
					specG += (int) (lsG[i] * specular);
					specB += (int) (lsB[i] * specular);
				}
				
				// Sums over several lights can pass 255, so each channel is clamped before
				// packing.
				diffR = Math.min(diffR, 255);
				diffG = Math.min(diffG, 255);
				diffB = Math.min(diffB, 255);
				specR = Math.min(specR, 255);
				specG = Math.min(specG, 255);
				specB = Math.min(specB, 255);
				
				buf.diffuse[index] = ColorUtil.rgb(diffR, diffG, diffB);
				buf.specular[index] = ColorUtil.rgb(specR, specG, specB);
			}
		}
		
		// Called once the per-light temporary arrays are no longer needed.
		Application.gc();
		
		rasterizer = new TriangleRasterizer(this);
		
		// One midpoint vertex per edge for each of the eight subdivision levels.
		subdivA = new Vertex[8];
		subdivB = new Vertex[8];
		subdivC = new Vertex[8];
		for (int i = 0; i < 8; i++) {
			subdivA[i] = new Vertex();
			subdivB[i] = new Vertex();
			subdivC[i] = new Vertex();
		}
	}

	/**
	 * @see unnamed.RenderNode#release()
	 */
	public final void release() {
		super.release();
		colorBuffer = null;
		rasterizer.dispose();
	}

	/**
	 * @see unnamed.RenderNode#onSceneEnd()
	 */
	public final void onSceneEnd() {
	}

	/**
	 * @see unnamed.RenderNode#getOutput()
	 */
	public final FrameOutput getOutput() {
		return rasterizer.output;
	}

	/**
	 * @see unnamed.RenderNode#renderFrame(float)
	 */
	public final void renderFrame(float fade) {
		// A positive fade flips fadeToggle once per frame; the same value is then passed to every
		// group's applyFade.
		final boolean reset = fade > 0;
		SceneGroup group;
		FaceIndices facet;
		Face poly;
		Material mat;
		PerspectiveCamera camera;
		Vertex v0, v1, v2, pv0, pv1, pv2;
		ObjectList list, vertices;
		Object[] src;
		FrameOutput frame;
		Matrix4 viewMatrix;
		boolean overlayPass;
		int i, ii, i2, lastCmd, codeA, codeB, codeC, x, y, z, limit, numFaces, numVerts, offset, last, count;
		short[] index;
		
		if (reset) fadeToggle = !fadeToggle;
		// Clearing currentMaterial forces setMaterial on the first drawn face.
		currentMaterial = null;
		polyCount = 0;
		target.beginFrame();
		
		// initialize render output
		frame = target.getFrameOutput();
		rasterizer.begin(frame);
		
		// camera setup
		camera = (PerspectiveCamera) target.camera;
		viewWidth  = camera.viewportWidth;
		viewHeight = camera.viewportHeight;
		// Screen center is half the viewport, e.g. a 320-wide view gives centerX = 160.
		centerX = viewWidth >> 1;
		centerY = viewHeight >> 1;
		focalLength = camera.getFocalLength();
		viewMatrix = camera.getViewMatrix();
		
		// Near and far distances in 16.16 so they compare directly with vertex viewZ.
		final int defaultNear = (int) (camera.nearPlane * 65536.0f);
		final int defaultFar = (int) (camera.farPlane * 65536.0f);
		
		groupCount = vertexCount = faceCount = 0;
		ObjectList scene = target.groups;
		for (int n = 0, nn = scene.size; n < nn; n++) {
			group = (SceneGroup) scene.get(n);
			if (!group.visible) continue;
			
			// update group for this frame
			group.applyFade(fade, fadeToggle);
			
			// A positive priority overrides the near plane and a positive cullDistance overrides
			// the far plane for this group.
			nearPlane = group.priority > 0 ? (int) (group.priority * 65536.0f)   : defaultNear;
			farPlane = group.cullDistance > 0 ? (int) (group.cullDistance * 65536.0f) : defaultFar;
			
			// pivot copies the group transform and worldTransform maps it into view space; both
			// are read again when the queued faces are drawn.
			group.pivot.set(group.transform);
			group.worldTransform.setProduct(viewMatrix, group.pivot);
			
			if (group.state != 0) applyTransformMode(group.state, viewMatrix, group.pivot, group.worldTransform);
			
			// group culling
			group.worldTransform.getTranslation(tempVec1);
			// Mode 1 culls the whole group by its view-space origin and scale; mode 2 culls each
			// face below by its own position and radius.
			if (group.mode == 1 && isOutsideView(tempVec1, group.scale)) continue;
			groupCount++;
			
			// pick the level-of-detail list by distance
			list = group.objects;
			limit = list.size;
			// Layer index is |z / depth| - 1: z = -25 with depth 10 gives layers[1], while closer
			// than one depth the index is negative and the full object list is used; large indices
			// clamp to the last layer.
			if (group.layers != null && (i = (int) Math.abs(tempVec1.z / group.depth) - 1) >= 0) {
				if (i >= group.layerCount)  i = group.layerCount - 1;
				list = group.layers[i];
				limit = list.size;
			}
			
			for (ii = 0; ii < limit; ii++) {
				poly = (Face) list.get(ii);
				if (!poly.enabled) continue;
			
				mat = poly.material;
				// A face counts as opaque when it has no transparency and either no texture or an
				// opaque one.
				overlayPass = mat.transparency == 0 && (mat.texture == null || mat.textureOpaque);
				tempMatrixB.setProduct(group.worldTransform, poly.transform);
				tempMatrixB.transformPointTo(poly.restPosition, tempVec2);
				if (group.mode == 2 && isOutsideView(tempVec2, poly.boundingRadius)) continue;
				
				// The key is view z times 10; opaque faces get 65536 minus it, others get it plus
				// depthBias times 10. Example: z = -5 gives -50, so an opaque face keys 65586.
				i = (int) (tempVec2.z * 10.0f);
				poly.sortKey = overlayPass ? 65536 - i : i + (int) (poly.depthBias * 10);
				renderQueue.add(poly);
			}
		}
		
		// sort by depth
		if (((count = renderQueue.size) != 0)) {
			// Sorting runs only for a non-empty queue; count also bounds the drawing loop.
			sortByDepth(renderQueue.items, renderQueue.offset, 0, count - 1);
		}
		
		// -- render depth-sorted polygon list
		frameReady = true;
		// The rasterizer starts in opaque mode and frameReady lets the switch below happen once.
		rasterizer.opaquePass = true;
		for (int polyIdx = 0; polyIdx < count; polyIdx++) {
			poly = (Face) renderQueue.get(polyIdx);
			group = poly.group;
			
			// Faces of different groups interleave after sorting, so the planes read by
			// projectVertex and clipEdge are recomputed per face.
			nearPlane = group.priority > 0 ? (int) (group.priority * 65536.0f)   : defaultNear;
			farPlane = group.cullDistance > 0 ? (int) (group.cullDistance * 65536.0f) : defaultFar;
			
			// Hidden faces are skipped before lighting; lighting is computed only for modes above
			// 2 while vertexColors is still null.
			if (poly.visibilityCheck != null && poly.visibilityCheck.isHidden()) continue;
				
			// compute lighting on demand
			if (poly.material.lightingMode > 2 && poly.vertexColors == null) poly.computeLighting();
			mat = poly.material;
			overlayPass = mat.transparency == 0 && (mat.texture == null || mat.textureOpaque);
			
			if (frameReady && !overlayPass) {
				rasterizer.opaquePass = false;
				frameReady = false;
			}
			// specularPass ends up as mat.specular && mode > 2 and interpolateExtras as
			// !mat.specular && mode > 2, so at most one of them is true.
			interpolateExtras = !(specularPass = mat.specular) && mat.lightingMode > 2;
			specularPass = specularPass && mat.lightingMode > 2;
			
			// -- polygon setup
			tempMatrixA.setProduct(group.pivot, poly.transform);
			tempMatrixB.setProduct(group.worldTransform, poly.transform);
			
			viewM0 = (int) (tempMatrixB.m00 * 8192.0f);
			viewM1 = (int) (tempMatrixB.m01 * 8192.0f);
			viewM2 = (int) (tempMatrixB.m02 * 8192.0f);
			viewOffX = (int) (tempMatrixB.m03 * 65536.0f);
			
			viewM4 = (int) (tempMatrixB.m10 * 8192.0f);
			viewM5 = (int) (tempMatrixB.m11 * 8192.0f);
			viewM6 = (int) (tempMatrixB.m12 * 8192.0f);
			viewOffY = (int) (tempMatrixB.m13 * 65536.0f);
			
			viewM8 = (int) (tempMatrixB.m20 * 8192.0f);
			viewM9 = (int) (tempMatrixB.m21 * 8192.0f);
			viewM10 = (int) (tempMatrixB.m22 * 8192.0f);
			viewOffZ = (int) (tempMatrixB.m23 * 65536.0f);
			
			// -- save the matrix components used for environment coordinates
			texMatrix0 = (int) (tempMatrixA.m00 * 65536.0f) >> 5;
			texMatrix1 = (int) (tempMatrixA.m01 * 65536.0f) >> 5;
			texMatrix2 = (int) (tempMatrixA.m02 * 65536.0f) >> 5;
			texMatrix3 = (int) (tempMatrixA.m10 * 65536.0f) >> 5;
			texMatrix4 = (int) (tempMatrixA.m11 * 65536.0f) >> 5;
			texMatrix5 = (int) (tempMatrixA.m12 * 65536.0f) >> 5;
			
			// update rasterizer state
			if (currentMaterial != mat) {
				currentMaterial = mat;
				rasterizer.setMaterial(mat);
			}
			rasterizer.setFace(poly);
			
			// transform and project polygon vertices
			if (poly.vertices == null) poly.buildVertices(0);
			// Vertices are built lazily on first draw.
			vertices = poly.vertices;
			src = vertices.items;
			numVerts = vertices.size;
			
			// Without shared indices every vertex is projected in order. With them, entry >> 1
			// picks a vertex and an odd entry copies the projection of the vertex named by the
			// previous entry, e.g. entry 7 makes vertex 3 copy; the first entry must therefore be
			// even.
			if (poly.sharedIndices == null) {
				i = vertices.offset;
				for (ii = 0; ii < numVerts; i++, ii++) projectVertex((Vertex) src[i]);
			} else {
				index = poly.sharedIndices;
				for (int line = 0; line < numVerts; line++) {
					ii = index[line];
					v0 = (Vertex) src[vertices.offset + (ii >> 1)];
					
					// a shared vertex copies the projection of the previous one
					if ((ii & 1) != 0) {
						v2 = (Vertex) src[vertices.offset + (index[line - 1] >> 1)];
						v0.viewX = v2.viewX;
						v0.viewY = v2.viewY;
						v0.viewZ = v2.viewZ;
						v0.screenX = v2.screenX;
						v0.screenY = v2.screenY;
						v0.depth = v2.depth;
						v0.clipFlags = v2.clipFlags;
					} else projectVertex(v0);
				}
			}
			vertexCount += numVerts;
			
			// determine face interval
			numFaces = poly.faces.size;
			// A negative bound selects all faces; last < first wraps around, e.g. 10 faces with
			// first 8 and last 2 gives last 12 and draws faces 8, 9, 0, 1.
			i = poly.firstTriangle; last = poly.lastTriangle;
			if (i < 0 || last < 0) {
				i = 0;
				last = numFaces;
			} else if (last < i)
				last += numFaces;
			
			subdivState = poly.condition;
			
			// -- rasterize subset of faces 
			for (int ia = i, ib = last; ia < ib; ia++) {
				// wrap around to the first face
				if (i == numFaces) i = 0;

				facet = (FaceIndices) poly.faces.get(i++);
				src = poly.vertices.items;
				offset = poly.vertices.offset;
				v0 = (Vertex) src[offset + facet.index0];
				v1 = (Vertex) src[offset + facet.index1];
				v2 = (Vertex) src[offset + facet.index2];
					
				// clip polygon
				codeA = v0.clipFlags;
				codeB = v1.clipFlags;
				codeC = v2.clipFlags;
				// Outcode bits from projectVertex are 1 left, 2 right, 4 top, 8 bottom, 16 near
				// and 32 far; a bit shared by all three vertices puts the triangle wholly outside.
				if ((codeA & codeB & codeC) != 0) continue;

				// check polygon culling
				if (!mat.doubleSided) {
					// The face normal is rotated into view space with the 13-bit terms, inputs
					// shifted by 5 to keep products in int range, then dotted with v0's view
					// position; only a positive dot is drawn.
					x = facet.normalX >> 5;
					y = facet.normalY >> 5;
					z = facet.normalZ >> 5;
					ii = viewM0 * x + viewM1 * y + viewM2 * z >> 16;
					i2 = viewM4  * x + viewM5 * y + viewM6 * z >> 16;
					limit = viewM8  * x + viewM9 * y + viewM10 * z >> 16;
					if (!(((v0.viewX >> 5) * ii + (v0.viewY >> 5) * i2 + (v0.viewZ >> 5) * limit) > 0))
						continue;
				}
				
				if (interpolateExtras) {
					computeTexCoords(v0);
					computeTexCoords(v1);
					computeTexCoords(v2);
				}
				
				// Packs the near bit of each vertex: bit 0 for v0, bit 1 for v1, bit 2 for v2;
				// only v2 behind gives 4.
				lastCmd = ((codeA & 16) >> 4) | ((codeB & 16) >> 3) | ((codeC & 16) >> 2);
				
				// pass the face normal to the rasterizer for the specular map
				if (specularPass) {
					rasterizer.normalX = facet.normalX;
					rasterizer.normalY = facet.normalY;
					rasterizer.normalZ = facet.normalZ;
				}
				
				// check clipping state
				if (lastCmd == 0) {
					rasterizer.vertexA = (Vertex) poly.vertices.get(facet.index0);
					rasterizer.vertexB = (Vertex) poly.vertices.get(facet.index1);
					rasterizer.vertexC = (Vertex) poly.vertices.get(facet.index2);
					
					// With a subdivision state the triangle is split from level 0; otherwise it is
					// drawn directly.
					if (subdivState != null) {
						subdivState.level = 0;
						subdivState.vertexA = rasterizer.vertexA;
						subdivState.vertexB = rasterizer.vertexB;
						subdivState.vertexC = rasterizer.vertexC;
						subdivDepth = 1000;
						subdivide();
					} else rasterizer.drawTriangle();
				} else {
					// clip polygon to near plane
					pv0 = (Vertex) poly.vertices.get(facet.index0);
					pv1 = (Vertex) poly.vertices.get(facet.index1);
					pv2 = (Vertex) poly.vertices.get(facet.index2);
					
					boolean clipped0, clipped1;
					clipped0 = clipped1 = false;
					
					Vertex va0, va1, va2, vb0, vb1, vb2;
					va0 = va1 = va2 = vb0 = vb1 = vb2 = null;
					
					// One vertex behind (1, 2, 4) leaves a quad drawn as two triangles; two behind
					// (3, 5, 6) leave one triangle and vb0 stays null. Value 7 never arrives
					// because the shared near bit was rejected above.
					switch(lastCmd) {
						// 001
						case 1:
							clipped0 = clipEdge(pv1, pv0, tempVertexA);
							clipped1 = clipEdge(pv2, pv0, tempVertexB);
							
							// polygon 1
							va0 = tempVertexA; va1 = pv1; va2 = pv2;
							// polygon 2
							vb0 = tempVertexB; vb1 = tempVertexA; vb2 = pv2;
						break;
						// 010
						case 2:
							clipped0 = clipEdge(pv2, pv1, tempVertexA);
							clipped1 = clipEdge(pv0, pv1, tempVertexB);
							
							// polygon 1
							va0 = tempVertexA; va1 = pv2; va2 = pv0;
							// polygon 2
							vb0 = tempVertexB; vb1 = tempVertexA; vb2 = pv0;
						break;
						// 011
						case 3:
							clipped0 = clipEdge(pv2, pv1, tempVertexA);
							clipped1 = clipEdge(pv2, pv0, tempVertexB);
							
							// polygon 1
							va0 = pv2; va1 = tempVertexB; va2 = tempVertexA;
						break;
						// 100
						case 4:
							clipped0 = clipEdge(pv0, pv2, tempVertexA);
							clipped1 = clipEdge(pv1, pv2, tempVertexB);
							
							// polygon 1
							va0 = tempVertexA; va1 = pv0; va2 = pv1;
							// polygon 2
							vb0 = tempVertexB; vb1 = tempVertexA; vb2 = pv1;
						break;
						// 110
						case 6:
							clipped0 = clipEdge(pv0, pv2, tempVertexA);
							clipped1 = clipEdge(pv0, pv1, tempVertexB);
							
							// polygon 1
							va0 = pv0; va1 = tempVertexB; va2 = tempVertexA;
						break;
						// 101
						case 5:
							clipped0 = clipEdge(pv1, pv0, tempVertexA);
							clipped1 = clipEdge(pv1, pv2, tempVertexB);
							
							// polygon 1
							va0 = pv1; va1 = tempVertexB; va2 = tempVertexA;
						break;
					}
					
					// draw only if clipping was successful
					if (clipped0 && clipped1 && (va0 != null || vb0 != null)) {
						// project clipped vertices
						projectVertex(tempVertexA);
						// Clip points carry flag 64, so projectVertex projects them without
						// re-transforming.
						projectVertex(tempVertexB);
						
						if (interpolateExtras) {
							computeTexCoords(tempVertexA);
							computeTexCoords(tempVertexB);
						}
						polyCount += 2;
						
						if (va0 != null) {
							rasterizer.vertexA = va0;
							rasterizer.vertexB = va1;
							rasterizer.vertexC = va2;
							
							if (subdivState != null) {
								subdivState.level = 0;
								subdivState.vertexA = rasterizer.vertexA;
								subdivState.vertexB = rasterizer.vertexB;
								subdivState.vertexC = rasterizer.vertexC;
								subdivDepth = 1000;
								subdivide();
							} else rasterizer.drawTriangle();
						}
						
						if (vb0 != null) {
							rasterizer.vertexA = vb0;
							rasterizer.vertexB = vb1;
							rasterizer.vertexC = vb2;
							
							if (subdivState != null) {
								subdivState.level = 0;
								subdivState.vertexA = rasterizer.vertexA;
								subdivState.vertexB = rasterizer.vertexB;
								subdivState.vertexC = rasterizer.vertexC;
								subdivDepth = 1000;
								subdivide();
							} else rasterizer.drawTriangle();
						}
					}
				}
				
				// Counts every face that passed the outcode test, including clipped ones that
				// ended up not drawn.
				faceCount++;
			}
		}
		
		// -- end render
		rasterizer.opaquePass = true;
		// The queue is emptied so the next frame starts from no faces.
		renderQueue.clear();
		rasterizer.end();
	}
	
	/**
	 * Midpoint of view position, texture coordinates and, when interpolating, normals; flag 64
	 * marks the result as already in view space.
	 */
	private void averageVertices(Vertex va, Vertex vb, Vertex out) {
		out.texU = va.texU + vb.texU >> 1;
		out.texV = va.texV + vb.texV >> 1;
		out.viewX = va.viewX + vb.viewX >> 1;
		out.viewY = va.viewY + vb.viewY >> 1;
		out.viewZ = va.viewZ + vb.viewZ >> 1;
		
		if (interpolateExtras) {
			out.normalX = va.normalX + vb.normalX >> 1;
			out.normalY = va.normalY + vb.normalY >> 1;
			out.normalZ = va.normalZ + vb.normalZ >> 1;
		}
		
		out.clipFlags = 1 << 6;
	}
	
	// splits the current triangle into four until the subdivision state stops it
	private void subdivide() {
		Vertex v0, v1, v2, v01, v12, v20;
		
		// Depth is capped at 8 to match the size of the midpoint arrays.
		int depth = subdivDepth;
		if (depth > 8) depth = 8;
		
		// shouldSplit reads subdivState.vertexA/B/C, which is why they are set before every
		// recursive call.
		if (subdivState.level < depth && subdivState.shouldSplit()) {
			// Post-increment: this call uses the slots at the old level and its children the next
			// ones, so they never overwrite this level's midpoints; it is undone at the end.
			int level = subdivState.level++;
			
			v0 = rasterizer.vertexA;
			v1 = rasterizer.vertexB;
			v2 = rasterizer.vertexC;
			
			v01 = subdivA[level];
			v12 = subdivB[level];
			v20 = subdivC[level];
			
			averageVertices(v0, v1, v01);
			projectVertex(v01);
			
			averageVertices(v1, v2, v12);
			projectVertex(v12);
			
			averageVertices(v2, v0, v20);
			projectVertex(v20);
			
			if (interpolateExtras) {
				computeTexCoords(v01);
				computeTexCoords(v12);
				computeTexCoords(v20);
			}
			
			// Splitting one triangle into four adds three.
			polyCount += 3;
			
			// v0
			Vertex vb = rasterizer.vertexB;
			Vertex vc = rasterizer.vertexC;
			// Corner triangle at the original A, built from A and the midpoints of its two edges;
			// B and C are saved for the next corner.
			rasterizer.vertexB = v01; rasterizer.vertexC = v20;
			subdivState.vertexA = rasterizer.vertexA;
			subdivState.vertexB = rasterizer.vertexB; subdivState.vertexC = rasterizer.vertexC;
			subdivide();
			
			// v1
			rasterizer.vertexB = vb; rasterizer.vertexC = vc;
			vb = rasterizer.vertexA;
			vc = rasterizer.vertexC;
			rasterizer.vertexA = v01; rasterizer.vertexC = v12;
			subdivState.vertexA = rasterizer.vertexA;
			subdivState.vertexB = rasterizer.vertexB; subdivState.vertexC = rasterizer.vertexC;
			subdivide();
			
			// v2
			rasterizer.vertexA = vb; rasterizer.vertexC = vc;
			vb = rasterizer.vertexA;
			vc = rasterizer.vertexB;
			rasterizer.vertexA = v20; rasterizer.vertexB = v12;
			subdivState.vertexA = rasterizer.vertexA;
			subdivState.vertexB = rasterizer.vertexB; subdivState.vertexC = rasterizer.vertexC;
			subdivide();
			// Restores the original corners before the center triangle overwrites all three.
			rasterizer.vertexA = vb; rasterizer.vertexB = vc;
			
			// center
			rasterizer.vertexA = v01; rasterizer.vertexB = v12; rasterizer.vertexC = v20;
			subdivState.vertexA = rasterizer.vertexA;
			subdivState.vertexB = rasterizer.vertexB; subdivState.vertexC = rasterizer.vertexC;
			subdivide();
			
			subdivState.level--;
		} else {
			rasterizer.drawTriangle();
		}
	}
	
	// -- transforms a vertex into camera space and projects it to the screen
	private void projectVertex(Vertex vert) {
		// Flag 64 means view coordinates were already set by averaging or clipping, so the model
		// transform is skipped. Shifts keep 16.16: x = 1.0 (65536) >> 10 is 64, times 8192 is
		// 524288, >> 3 is 65536.
		if (vert.clipFlags != 1 << 6) {
			// transform vertices
			int x = vert.x >> 10;
			int y = vert.y >> 10;
			int z = vert.z >> 10;
			
			vert.viewX = viewOffX + ((viewM0 * x + viewM1 * y + viewM2 * z) >> 3);
			vert.viewY = viewOffY + ((viewM4 * x + viewM5 * y + viewM6 * z) >> 3);
			vert.viewZ = viewOffZ + ((viewM8 * x + viewM9 * y + viewM10 * z) >> 3);
			
			// A vertex behind the near plane gets only the near bit and keeps its old screen
			// values.
			if (vert.viewZ < nearPlane) {
				vert.clipFlags = 1 << 4;
				return;
			}
		}

		// project vertex
		vert.screenX = centerX + (((vert.viewX >> 5) * focalLength) / (vert.viewZ >> 5));
		// Both sides are shifted by 5 before dividing; y is subtracted because screen rows grow
		// downward. Example: viewX equal to viewZ gives screenX = centerX + focalLength.
		vert.screenY = centerY - (((vert.viewY >> 5) * focalLength) / (vert.viewZ >> 5));
		// Integer part of view depth.
		vert.depth = vert.viewZ >> 16;
		
		// clamp screen coordinates to -4096..4095
		if (vert.screenX > 4095) vert.screenX = 4095;
			else if (vert.screenX < -4096) vert.screenX = -4096;
		if (vert.screenY > 4095) vert.screenY = 4095;
			else if (vert.screenY < -4096) vert.screenY = -4096;
		
		// Outcodes are rebuilt from zero for this projection.
		vert.clipFlags = 0;
		if (vert.screenX < 0) vert.clipFlags |= 1;
			else if (vert.screenX > viewWidth) vert.clipFlags |= 1 << 1;
		if (vert.screenY < 0) vert.clipFlags |= 1 << 2;
			else if (vert.screenY > viewHeight) vert.clipFlags |= 1 << 3;
			
		// set near and far clip bits
		if (vert.viewZ < nearPlane) {
			vert.clipFlags |= 1 << 4;
			return;
		}
		
		// Far bit 32 is set only for vertices past farPlane.
		if (vert.viewZ > farPlane) vert.clipFlags |= 1 << 5;
	}
	
	/**
	 * Rotates the normal by the two texMatrix rows and maps the result to about 0..254: for a unit
	 * normal in 16.16 the dot is near 65536, times 127 >> 16 gives 127, plus 127 gives 254.
	 */
	private void computeTexCoords(Vertex vert) {
		// calculate environment coordinates from the normal
		int x, y, z;

		x = vert.normalX >> 5;
		y = vert.normalY >> 5;
		z  = vert.normalZ >> 5;
		
		vert.envU = (texMatrix0 * x + texMatrix1 * y + texMatrix2 * z) >> 6;
		vert.envV = (texMatrix3 * x + texMatrix4 * y + texMatrix5 * z) >> 6;
		
		vert.envU = (((vert.envU << 7) - vert.envU) >> 16) + 127;
		vert.envV = (((vert.envV << 7) - vert.envV) >> 16) + 127;
	}
	
	/**
	 * Finds where edge va to vb meets the near plane with t in 1/32 steps; edges whose z span is
	 * under 4096 (1/16 in 16.16) are refused. Example: za = 0, zb = 131072, near 32768 gives t =
	 * 8, a quarter of the edge.
	 */
	private boolean clipEdge(Vertex va, Vertex vb, Vertex out) {
		int i = vb.viewZ - va.viewZ;
		if (Math.abs(i) < (1 << 12) || i == 0) return false;
		
		int t = (((nearPlane - va.viewZ) << 5) / i);
		out.viewX = va.viewX + (((vb.viewX - va.viewX) * t) >> 5);
		out.viewY = va.viewY + (((vb.viewY - va.viewY) * t) >> 5);
		out.viewZ = nearPlane;
		
		// clip other components
		out.texU = va.texU + (((vb.texU - va.texU) * t) >> 5);
		out.texV = va.texV + (((vb.texV - va.texV) * t) >> 5);
		
		if (interpolateExtras) {
			out.normalX = va.normalX + (((vb.normalX - va.normalX) * t) >> 5);
			out.normalY = va.normalY + (((vb.normalY - va.normalY) * t) >> 5);
			out.normalZ = va.normalZ + (((vb.normalZ - va.normalZ) * t) >> 5);
		}
		
		// Flag 64 tells projectVertex to project the clip point without transforming it again.
		out.clipFlags = 1 << 6;
		
		return true;
	}
}
