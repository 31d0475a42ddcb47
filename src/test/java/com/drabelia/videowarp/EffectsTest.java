/*
 * Checks that the edit screen's effect buttons toggle preprocessor symbols and slider controls in
 * SpriteBatchShaderBuilder, and that the next drawn frame's effect shader carries the matching
 * #define lines. It also checks that every effect symbol named in EditScreen's source gives a
 * fragment shader that glslangValidator accepts as GLSL ES 1.00 and that has an #ifdef block of
 * its own.
 */
package com.drabelia.videowarp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EffectsTest extends AppHarness {

    /**
     * The screen's taps change the state that is read back through this instance.
     */
    SpriteBatchShaderBuilder builder = SpriteBatchShaderBuilder.getInstance();

    @Test
    public void effectButtonsDefineSymbolsAndControlsForTheNextProgram() throws Exception {
        EditScreen edit = freejam();
        tapActor(edit.gfxButton);
        tapActor(edit.shaderButtons.get(0)); // SATURATOR
        assertTrue(builder.getSymbolArray().contains("SATURATOR", false));
        assertEquals(0.5f, builder.getControls().get("SATURATOR_IMPACT"), 0);
        // A frame is drawn before the fragment source is read, because the new program appears
        // then.
        driver.drawFrame();
        assertTrue(edit.effectShaderProgram.getFragmentShaderSource().startsWith("#define SATURATOR\n"));

        // A tap at 90% along the slider must give a value above 0.7, and the builder's control
        // must hold exactly that value.
        tapActor(edit.effectSlider1, 0.9f);
        assertTrue(edit.effectSlider1.getValue() > 0.7f);
        assertEquals(edit.effectSlider1.getValue(), builder.getControls().get("SATURATOR_IMPACT"), 0);

        tapActor(edit.gfxButton);
        // Tapping the same button again removes its symbol.
        tapActor(edit.shaderButtons.get(0));
        assertFalse(builder.getSymbolArray().contains("SATURATOR", false));
        driver.drawFrame();
        assertFalse(edit.effectShaderProgram.getFragmentShaderSource().contains("#define SATURATOR"));

        // the liquid mixer's exclusive effects replace each other
        tapActor(edit.liquidFxButton);
        tapActor(edit.liquidFxButtons.get(0)); // FLOWFULLZOOM
        tapActor(edit.liquidFxButtons.get(2)); // FLOWBGRZOOM
        assertEquals(Array.with("FLOWBGRZOOM"), builder.getSymbolArray());
    }

    @Test
    public void everyEffectCompilesAsGlslEs100() throws Exception {
        String editScreen = new String(Files.readAllBytes(Paths.get("src/main/java/com/drabelia/videowarp/EditScreen.java")), StandardCharsets.UTF_8);
        // Collects the first argument of each addShaderButton, addCountryFxButton and
        // addLiquidFxButton call. The source path is relative, so the run must start from the
        // module directory.
        Matcher button = Pattern.compile("add(Shader|CountryFx|LiquidFx)Button\\(\"(\\w+)\"").matcher(editScreen);
        Array<String> symbols = new Array<String>();
        while (button.find()) {
            symbols.add(button.group(2));
        }
        // The count of 81 catches a changed button list, or calls the pattern no longer matches,
        // before any compiling.
        assertEquals(81, symbols.size);
        symbols.add(null); // and none
        File source = File.createTempFile("effect", ".frag");
        for (String symbol : symbols) {
            Array<String> defined = symbol == null ? new Array<String>() : Array.with(symbol);
            // #version 100 is put in front so the validator compiles as ES 1.00. Each symbol is
            // compiled on its own.
            Files.write(source.toPath(), ("#version 100\n" + builder.getFragmentSource(defined)).getBytes(StandardCharsets.UTF_8));
            // glslangValidator must be on the PATH. -S frag sets the stage, and stderr is merged
            // so a failure shows the compiler's errors.
            Process validator = new ProcessBuilder("glslangValidator", "-S", "frag", source.getPath()).redirectErrorStream(true).start();
            String output = new String(validator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(symbol + ": " + output, 0, validator.waitFor());
            if (symbol != null) {
                // A symbol that no #ifdef block in the source tests would still compile, so this
                // check catches it.
                assertTrue(symbol + " has no block", builder.getFragmentSource(defined).contains("#ifdef " + symbol + "\n"));
            }
        }
    }
}
