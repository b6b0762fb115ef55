/*
 * Draws YUV420 planar frames on a GLSurfaceView with OpenGL ES 2.0. writeSample may be called from
 * any thread: it copies a frame into a buffer guarded by the instance lock and asks for a redraw.
 * onDrawFrame runs on the GL thread and takes the same lock to upload the Y, U and V planes as
 * three luminance textures, and the fragment shader turns them into RGB over a full-screen quad.
 * onSurfaceCreated must run first, because it builds the program and the textures that drawing
 * uses.
 */
package vstc2.utils;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 在GLSurfaceView上画YUV420视频帧(Y平面，再各半大小的U、V平面): writeSample存下最新一帧并请求重画，
 * onDrawFrame把三个平面作为纹理上传，由着色器转成RGB铺满画面
 */
public class MyRender implements GLSurfaceView.Renderer {
	private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
			+ "void main() { gl_Position = aPos; vTex = aTex; }";
	private static final String FRAGMENT = "precision mediump float; varying vec2 vTex; uniform sampler2D ty, tu, tv;"
			+ "void main() { float y = texture2D(ty, vTex).r; float u = texture2D(tu, vTex).r - 0.5; float v = texture2D(tv, vTex).r - 0.5;"
			+ " gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0); }";
	/**
	 * Four vertices of x, y, s, t for a triangle strip over the whole screen; t is 1 at the
	 * bottom, so the frame's first row lands at the top.
	 */
	private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

	private final GLSurfaceView view;
	private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final int[] textures = new int[3];
	private int program;
	private byte[] frame;
	private int width, height;

	public MyRender(GLSurfaceView view) {
		this.view = view;
		// The version must be set before the view gets its renderer, so this object has to be
		// built before setRenderer.
		view.setEGLContextClientVersion(2);
		quad.put(QUAD).position(0);
	}

	public void writeSample(byte[] data, int width, int height) {
		synchronized (this) {
			// The buffer is kept while the size holds. For 640x480 it is 640*480*3/2 = 460800
			// bytes, and data must be at least that long or arraycopy throws.
			if (frame == null || this.width != width || this.height != height) frame = new byte[width * height * 3 / 2];
			System.arraycopy(data, 0, frame, 0, frame.length);
			this.width = width;
			this.height = height;
		}
		view.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(program);
		GLES20.glGenTextures(3, textures, 0);
		for (int t : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		// Rows of the half-width chroma planes need not be multiples of 4 bytes (a 350-pixel frame
		// gives 175), so uploads are read with no row padding.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (this) {
			// Before the first writeSample, only the clear runs.
			if (frame == null) return;
			GLES20.glUseProgram(program);
			int size = width * height;
			plane(0, "ty", 0, width, height);
			// For 640x480, U starts at 307200 and V at 307200 + 76800 = 384000, and each is
			// 320x240.
			plane(1, "tu", size, width / 2, height / 2);
			plane(2, "tv", size + size / 4, width / 2, height / 2);
		}
		int pos = GLES20.glGetAttribLocation(program, "aPos"), tex = GLES20.glGetAttribLocation(program, "aTex");
		quad.position(0);
		// A stride of 16 bytes is four floats per vertex; position 2 makes the texture pointer
		// start at the first s.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
		quad.position(2);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private void plane(int unit, String name, int offset, int w, int h) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(frame, offset, w * h));
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
	}

	private static int shader(int type, String source) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		return s;
	}
}
