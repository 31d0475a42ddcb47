package com.drabelia.videowarp;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the SpriteBatch shader the preview and the export draw through: the effect shader
 * (shaders/effect.frag) with a #define ahead of it for each effect symbol that is on, and the
 * float controls (uniforms of the same names) that tune those effects.
 */
public class SpriteBatchShaderBuilder {

    private static final String EFFECT_SHADER = "shaders/effect.frag";

    private static final String VERTEX_SOURCE =
            "attribute vec4 a_position;\n"
            + "attribute vec4 a_color;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "varying vec4 v_color;\n"
            + "varying vec2 v_texCoords;\n"
            + "void main() {\n"
            + "    v_color = a_color;\n"
            + "    v_color.a = v_color.a * (255.0/254.0);\n"
            + "    v_texCoords = a_texCoord0;\n"
            + "    gl_Position = u_projTrans * a_position;\n"
            + "}\n";

    private static SpriteBatchShaderBuilder instance;

    private final Array<String> symbols = new Array<String>();
    private final ConcurrentHashMap<String, Float> controls = new ConcurrentHashMap<String, Float>();
    private String effectSource;

    public static synchronized SpriteBatchShaderBuilder getInstance() {
        if (instance == null) {
            instance = new SpriteBatchShaderBuilder();
        }
        return instance;
    }

    public synchronized void defineSymbol(String symbol) {
        if (!symbols.contains(symbol, false)) {
            symbols.add(symbol);
        }
    }

    public synchronized void undefineSymbol(String symbol) {
        symbols.removeValue(symbol, false);
    }

    public synchronized void undefineSymbols() {
        symbols.clear();
    }

    public synchronized Array<String> getSymbolArray() {
        return new Array<String>(symbols);
    }

    public void defineControl(String name, float value) {
        controls.put(name, value);
    }

    public ConcurrentHashMap<String, Float> getControls() {
        return controls;
    }

    public String getVertexSource() {
        return VERTEX_SOURCE;
    }

    public String getFragmentSource() {
        return getFragmentSource(getSymbolArray());
    }

    /** The effect shader with the given symbols defined (the export builds it from its own copy). */
    public synchronized String getFragmentSource(Array<String> definedSymbols) {
        if (effectSource == null) {
            effectSource = Gdx.files.internal(EFFECT_SHADER).readString();
        }
        StringBuilder source = new StringBuilder();
        for (String symbol : definedSymbols) {
            source.append("#define ").append(symbol).append('\n');
        }
        return source.append(effectSource).toString();
    }
}
