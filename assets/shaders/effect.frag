// Video Warp's effect shader (GLSL ES 1.00). SpriteBatchShaderBuilder puts a #define ahead of
// it for each effect that is on; with none it draws the frame unchanged. The coordinate effects
// run first, in their mixer order, then the frame is sampled and the colour effects run in theirs.
#ifdef GL_ES
precision mediump float;
#endif

varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;
uniform sampler2D u_texture_fx;    // kernel256.png, unit 1
uniform sampler2D u_texture_noise; // noise.png, unit 2
uniform float iGlobalTime;         // seconds
uniform float iAspect;             // width / height of the picture
uniform vec2 u_resmult;            // the shorter side over the longer one, on that axis

#ifdef SATURATOR
uniform float SATURATOR_IMPACT;
#endif
#ifdef HDR
uniform float HDR_IMPACT;
#endif
#ifdef VIGNETTE
uniform float VIGNETTE_IMPACT;
#endif
#ifdef HUENOISE
uniform float HUE_NOISE_LEVEL;
uniform float HUE_NOISE_SIZE;
#endif
#ifdef VALUENOISE
uniform float LIGHTNESS_NOISE_LEVEL;
uniform float LIGHTNESS_NOISE_SIZE;
#endif
#ifdef RGBNOISE
uniform float RGB_NOISE_LEVEL;
uniform float RGB_NOISE_SIZE;
#endif
#ifdef HUEANIM
uniform float HUE_ANIM_SPEED;
uniform float HUE_ANIM_SCALE;
#endif
#ifdef COLORLIMITER
uniform float COLOR_LIMITER_HUE;
uniform float COLOR_LIMITER_LIGHTNESS;
#endif
#ifdef BUBBLE
uniform float BUBBLE_SIZE;
#endif
#ifdef HCYLINDER
uniform float CYLINDER_HEIGHT;
#endif
#ifdef VCYLINDER
uniform float CYLINDER_WIDTH;
#endif
#ifdef FLOWER1
uniform float FLOWER1_SIZE;
#endif
#ifdef FLOWER2
uniform float FLOWER2_SIZE;
#endif
#ifdef FLOWER3
uniform float FLOWER3_SIZE;
#endif
#ifdef NEURAL
uniform float NEURAL_DIRECTION;
uniform float NEURAL_DISTANCE;
#endif
#ifdef GRID
uniform float GRID_COUNT;
#endif
#ifdef KALEIDOSCOPE1
uniform float KALEIDOSCOPE1_SIDES;
uniform float KALEIDOSCOPE1_SCALE;
#endif
#ifdef KALEIDOSCOPE2
uniform float KALEIDOSCOPE2_SIDES;
uniform float KALEIDOSCOPE2_SCALE;
#endif
#ifdef ROTATE
uniform float ROTATE_SPEED;
#endif
#ifdef SCALE
uniform float SCALE_SPEED;
uniform float SCALE_MAGNITUDE;
#endif
#ifdef BIGSWIRL
uniform float BIGSWIRL_SPEED;
uniform float BIGSWIRL_SCALE;
#endif
#ifdef MIDDLESWIRL
uniform float MIDDLESWIRL_SPEED;
uniform float MIDDLESWIRL_SCALE;
#endif
#ifdef LINEGLITCH
uniform float LINEGLITCH_WIDTH;
uniform float LINEGLITCH_HEIGHT;
#endif
#ifdef CMYGLITCH
uniform float CMYGLITCH_WIDTH;
uniform float CMYGLITCH_HEIGHT;
#endif
#ifdef ORGANICPLASMA
uniform float ORGANICPLASMA_SENSITIVITY;
uniform float ORGANICPLASMA_SCALING;
#endif
#ifdef JUNGLESPLASH
uniform float JUNGLESPLASH_SENSITIVITY;
uniform float JUNGLESPLASH_SCALING;
#endif
#ifdef FLAMES
uniform float FLAMES_SENSITIVITY;
uniform float FLAMES_SCALING;
#endif
#ifdef COLORPAINT
uniform float COLORPAINT_SENSITIVITY;
uniform float COLORPAINT_SCALING;
#endif
#ifdef PLASTICS
uniform float PLASTICS_SENSITIVITY;
uniform float PLASTICS_SCALING;
#endif
#ifdef FLUIDY
uniform float FLUIDY_SENSITIVITY;
uniform float FLUIDY_SCALING;
#endif
#ifdef SHAKE
uniform float SHAKE_PLANAR;
uniform float SHAKE_ZOOM;
#endif
#ifdef TRAIL
uniform float TRAIL_SPEED;
uniform float TRAIL_SCALE;
#endif
#ifdef SEASICK
uniform float SEASICK_SPEED;
uniform float SEASICK_SCALE;
#endif
#ifdef MIXORIGINAL
uniform float MIX_ORIGINAL_PERCENTAGE;
#endif
#ifdef FLOWIMPACTMOD
uniform float FLOW_SPEED;
uniform float FLOW_DISTANCE;
#endif
#ifdef FLOWHUEMOD
uniform float FLOW_HUE_SELECT;
uniform float FLOW_HUE_DISPLACEMENT;
#endif

const float PI = 3.14159265;
const vec2 CENTER = vec2(0.5, 0.5);
const vec3 LUMA = vec3(0.299, 0.587, 0.114);

vec3 rgb2hsv(vec3 c) {
    vec4 k = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
    vec4 p = mix(vec4(c.bg, k.wz), vec4(c.gb, k.xy), step(c.b, c.g));
    vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
    float d = q.x - min(q.w, q.y);
    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1.0e-5)), d / (q.x + 1.0e-5), q.x);
}

vec3 hsv2rgb(vec3 c) {
    vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
    return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
}

vec3 hueShift(vec3 col, float shift) {
    vec3 hsv = rgb2hsv(col);
    hsv.x = fract(hsv.x + shift);
    return hsv2rgb(hsv);
}

float noise(vec2 p) {
    return texture2D(u_texture_noise, p).r;
}

// picture coordinates with the aspect kept, centred on the middle
vec2 toAspect(vec2 uv) {
    return (uv - CENTER) * vec2(iAspect, 1.0);
}

vec2 fromAspect(vec2 p) {
    return p / vec2(iAspect, 1.0) + CENTER;
}

vec2 rotate(vec2 uv, float angle) {
    vec2 p = toAspect(uv);
    float s = sin(angle);
    float c = cos(angle);
    return fromAspect(vec2(c * p.x - s * p.y, s * p.x + c * p.y));
}

vec2 zoom(vec2 uv, float factor) {
    return CENTER + (uv - CENTER) / factor;
}

vec2 swirl(vec2 uv, float radius, float strength) {
    vec2 p = toAspect(uv);
    float r = length(p);
    float angle = strength * max(0.0, radius - r) / radius;
    float s = sin(angle);
    float c = cos(angle);
    return fromAspect(vec2(c * p.x - s * p.y, s * p.x + c * p.y));
}

vec2 flower(vec2 uv, float petals, float amount, float phase) {
    vec2 p = toAspect(uv);
    float a = atan(p.y, p.x);
    return fromAspect(p * (1.0 + amount * sin(petals * a + phase)));
}

vec2 kaleidoscope(vec2 uv, float sides, float scale, float angle) {
    vec2 p = toAspect(uv) * scale;
    float a = atan(p.y, p.x) + angle;
    float sector = 2.0 * PI / sides;
    a = abs(mod(a, sector) - sector * 0.5);
    return fromAspect(length(p) * vec2(cos(a), sin(a)));
}

float plasma(vec2 uv, float scale, float speed) {
    float t = iGlobalTime * speed;
    float v = sin(uv.x * scale + t) + sin((uv.y * scale + t) * 0.5) + sin((uv.x + uv.y) * scale * 0.5 + t);
    v += sin(length(uv - CENTER) * scale * 1.5 - t);
    return 0.5 + 0.125 * v;
}

// the picture's lightness mapped on a palette of three colours
vec3 palette3(float l, vec3 dark, vec3 middle, vec3 light) {
    return l < 0.5 ? mix(dark, middle, l * 2.0) : mix(middle, light, l * 2.0 - 1.0);
}

vec3 poster3(float l, vec3 dark, vec3 middle, vec3 light, float shift) {
    float level = fract(l + shift);
    return level < 0.33 ? dark : (level < 0.66 ? middle : light);
}

vec3 flagStripes(vec2 uv, vec3 a, vec3 b, vec3 c, vec3 col) {
    float band = floor(uv.y * 3.0);
    vec3 flag = band < 1.0 ? a : (band < 2.0 ? b : c);
    return mix(col, flag * dot(col, LUMA) * 1.5, 0.6);
}

vec3 flagOvals(vec2 uv, vec3 a, vec3 b, vec3 c, vec3 col) {
    float ring = fract(length(toAspect(uv)) * 6.0 - iGlobalTime * 0.5) * 3.0;
    vec3 flag = ring < 1.0 ? a : (ring < 2.0 ? b : c);
    return mix(col, flag, 0.5);
}

vec3 flagGlitch(vec2 uv, vec3 a, vec3 b, vec3 c) {
    float band = noise(vec2(0.5, floor(uv.y * 20.0) / 20.0 + floor(iGlobalTime * 8.0) / 64.0));
    vec3 shifted = texture2D(u_texture, uv + vec2((band - 0.5) * 0.1, 0.0)).rgb;
    return poster3(dot(shifted, LUMA), a, b, c, 0.0);
}

// the "paint" effects: lightness above the sensitivity is painted with a moving palette
vec3 paint(vec3 col, vec2 uv, float sensitivity, float scaling, vec3 a, vec3 b, vec3 c, float speed) {
    float l = dot(col, LUMA);
    float p = plasma(uv + l * 0.2, 4.0 + scaling * 16.0, speed);
    float weight = smoothstep(1.0 - sensitivity, 1.0 - sensitivity + 0.2, l);
    return mix(col, palette3(p, a, b, c), weight);
}

const vec3 BRAZIL_GREEN = vec3(0.0, 0.61, 0.23);
const vec3 BRAZIL_YELLOW = vec3(1.0, 0.87, 0.0);
const vec3 BRAZIL_BLUE = vec3(0.0, 0.15, 0.46);
const vec3 INDIA_SAFFRON = vec3(1.0, 0.6, 0.2);
const vec3 INDIA_WHITE = vec3(1.0, 1.0, 1.0);
const vec3 INDIA_GREEN = vec3(0.07, 0.53, 0.03);
const vec3 USA_RED = vec3(0.7, 0.13, 0.2);
const vec3 USA_WHITE = vec3(1.0, 1.0, 1.0);
const vec3 USA_BLUE = vec3(0.24, 0.23, 0.43);

void main() {
    vec2 uv = v_texCoords;
    float t = iGlobalTime;

    // the flow filters' strength and speed, and where they act
    float flowSpeed = 1.0;
    float flow = 1.0;
#ifdef FLOWIMPACTMOD
    flowSpeed = 0.25 + 2.0 * FLOW_SPEED;
    flow = 2.0 * FLOW_DISTANCE;
#endif
#ifdef FLOWHUEMOD
    float hueDistance = abs(rgb2hsv(texture2D(u_texture, uv).rgb).x - FLOW_HUE_SELECT);
    flow *= FLOW_HUE_DISPLACEMENT * 2.0 * (1.0 - smoothstep(0.05, 0.2, min(hueDistance, 1.0 - hueDistance)));
#endif
    float ft = t * flowSpeed;

    // coordinate effects, gfx mixer
#ifdef BUBBLE
    float bubbleRadius = 0.1 + 0.4 * BUBBLE_SIZE;
    float bubbleR = length(toAspect(uv));
    if (bubbleR < bubbleRadius) {
        uv = fromAspect(toAspect(uv) * (0.5 + 0.5 * bubbleR / bubbleRadius));
    }
#endif
#ifdef HCYLINDER
    float cylinderY = clamp((uv.y - 0.5) * 2.0 * (0.5 + 0.5 * CYLINDER_HEIGHT), -1.0, 1.0);
    uv.y = 0.5 + asin(cylinderY) / PI;
#endif
#ifdef VCYLINDER
    float cylinderX = clamp((uv.x - 0.5) * 2.0 * (0.5 + 0.5 * CYLINDER_WIDTH), -1.0, 1.0);
    uv.x = 0.5 + asin(cylinderX) / PI;
#endif
#ifdef FLOWER1
    uv = flower(uv, 6.0, 0.05 + 0.1 * FLOWER1_SIZE, 0.0);
#endif
#ifdef FLOWER2
    uv = flower(uv, 4.0, 0.2 + 0.3 * FLOWER2_SIZE, 0.0);
#endif
#ifdef FLOWER3
    uv = flower(uv, 5.0, 0.05 + 0.2 * FLOWER3_SIZE, t * 2.0);
#endif
#ifdef NEURAL
    float neuralAngle = NEURAL_DIRECTION * 2.0 * PI;
    float neuralLuma = dot(texture2D(u_texture, uv).rgb, LUMA);
    uv += vec2(cos(neuralAngle), sin(neuralAngle)) * neuralLuma * NEURAL_DISTANCE * 0.1;
#endif
#ifdef MIRRORX
    uv.x = 0.5 - abs(uv.x - 0.5);
#endif
#ifdef GRID
    uv = fract(uv * (1.0 + floor(GRID_COUNT * 8.0)));
#endif
#ifdef KALEIDOSCOPE1
    uv = kaleidoscope(uv, 3.0 + floor(KALEIDOSCOPE1_SIDES * 9.0), 0.5 + KALEIDOSCOPE1_SCALE * 4.0, t * 0.5);
#endif
#ifdef KALEIDOSCOPE2
    uv = kaleidoscope(uv, 3.0 + floor(KALEIDOSCOPE2_SIDES * 9.0), 0.25 + KALEIDOSCOPE2_SCALE, 0.0);
#endif
#ifdef MIDDLEREPEATER
    uv = 0.25 + fract(uv * 2.0) * 0.5;
#endif
#ifdef ZOOMINGREPEATER
    uv = fract(zoom(uv, 1.0 / (1.0 + fract(t * 0.2) * 3.0)));
#endif
#ifdef ROTATE
    uv = rotate(uv, t * ROTATE_SPEED * 2.0 * PI);
#endif
#ifdef SCALE
    uv = zoom(uv, 1.0 + SCALE_MAGNITUDE * (0.5 + 0.5 * sin(t * SCALE_SPEED * 8.0)));
#endif
#ifdef BIGSWIRL
    uv = swirl(uv, 0.3 + BIGSWIRL_SCALE, 4.0 * sin(t * BIGSWIRL_SPEED * 2.0));
#endif
#ifdef MIDDLESWIRL
    uv = swirl(uv, 0.1 + 0.3 * MIDDLESWIRL_SCALE, 6.0 * sin(t * MIDDLESWIRL_SPEED * 4.0));
#endif
#ifdef LINEGLITCH
    float lineBand = noise(vec2(floor(t * 12.0) / 64.0, floor(uv.y / (0.01 + LINEGLITCH_HEIGHT * 0.2)) / 64.0));
    uv.x += step(0.7, lineBand) * (lineBand - 0.85) * LINEGLITCH_WIDTH;
#endif
#ifdef SHAKE
    vec2 shake = vec2(noise(vec2(t * 0.37, 0.1)), noise(vec2(0.7, t * 0.41))) - 0.5;
    uv = zoom(uv + shake * SHAKE_PLANAR * 0.1, 1.0 + SHAKE_ZOOM * noise(vec2(t * 0.29, t * 0.31)) * 0.3);
#endif
#ifdef SEASICK
    uv = rotate(uv, sin(t * (0.5 + SEASICK_SPEED * 2.0)) * SEASICK_SCALE * 0.3) + vec2(0.0, sin(t * (0.3 + SEASICK_SPEED)) * SEASICK_SCALE * 0.05);
#endif

    // coordinate effects, liquid (flow) mixer
#ifdef FLOWFULLZOOM
    uv = zoom(uv, 1.0 + 0.3 * flow * (0.5 + 0.5 * sin(ft)));
#endif
#ifdef FLOWBGRZOOM
    uv = zoom(uv, 1.0 + 0.3 * flow * (1.0 - dot(texture2D(u_texture, uv).rgb, LUMA)) * (0.5 + 0.5 * sin(ft)));
#endif
#ifdef FLOWBUBBLEZOOM
    uv = zoom(uv, 1.0 + 0.5 * flow * (1.0 - smoothstep(0.1, 0.35, length(toAspect(uv)))) * (0.5 + 0.5 * sin(ft)));
#endif
#ifdef FLOWDREAMZOOM
    uv = zoom(uv, 1.0 + 0.2 * flow * (0.5 + 0.5 * sin(ft + length(toAspect(uv)) * 10.0)));
#endif
#ifdef FLOWTWOWAYZOOM
    uv = zoom(uv, 1.0 + 0.3 * flow * sin(ft) * sign(uv.y - 0.5));
#endif
#ifdef FLOWZOOMOUT
    uv = zoom(uv, 1.0 / (1.0 + 0.5 * flow * fract(ft * 0.25)));
#endif
#ifdef FLOWHORIZONTALWIDEEXPANDER
    uv.x = 0.5 + (uv.x - 0.5) / (1.0 + 0.5 * flow * (0.5 + 0.5 * sin(ft)));
#endif
#ifdef FLOWHORIZONTALNARROWEXPANDER
    uv.x = 0.5 + (uv.x - 0.5) / (1.0 + 0.8 * flow * exp(-40.0 * (uv.x - 0.5) * (uv.x - 0.5)) * (0.5 + 0.5 * sin(ft)));
#endif
#ifdef FLOWHORIZONTALCOMPRESSOR
    uv.x = 0.5 + (uv.x - 0.5) * (1.0 + 0.5 * flow * (0.5 + 0.5 * sin(ft)));
#endif
#ifdef FLOWVERTICALEXPANDER
    uv.y = 0.5 + (uv.y - 0.5) / (1.0 + 0.5 * flow * (0.5 + 0.5 * sin(ft)));
#endif
#ifdef FLOWVERTICALWILDEXPANDER
    uv.y = 0.5 + (uv.y - 0.5) / (1.0 + 1.5 * flow * (0.5 + 0.5 * sin(ft * 3.0 + uv.x * 6.0)));
#endif
#ifdef FLOWVERTICALCOMPRESSOR
    uv.y = 0.5 + (uv.y - 0.5) * (1.0 + 0.5 * flow * (0.5 + 0.5 * sin(ft)));
#endif
#ifdef FLOWWAVES
    uv.y += 0.02 * flow * sin(uv.x * 10.0 + ft * 2.0);
#endif
#ifdef FLOWBUSYWAVES
    uv += 0.01 * flow * vec2(sin(uv.y * 40.0 + ft * 6.0), sin(uv.x * 40.0 + ft * 5.0));
#endif
#ifdef FLOWMONSTERWAVES
    uv.y += 0.08 * flow * sin(uv.x * 4.0 + ft * 1.5);
#endif
#ifdef FLOWTINYRIPPLES
    uv += 0.004 * flow * normalize(toAspect(uv) + 1.0e-4) * sin(length(toAspect(uv)) * 120.0 - ft * 10.0);
#endif
#ifdef FLOWMELTDOWN
    uv.y += 0.2 * flow * fract(ft * 0.1) * noise(vec2(uv.x * 0.25, 0.5));
#endif
#ifdef FLOWBLOWUP
    uv = fromAspect(toAspect(uv) * (1.0 - 0.5 * flow * fract(ft * 0.2) * (1.0 - smoothstep(0.0, 0.5, length(toAspect(uv))))));
#endif

    vec4 frame = texture2D(u_texture, uv);
    vec3 col = frame.rgb;

    // colour effects, gfx mixer
#ifdef SATURATOR
    col = mix(vec3(dot(col, LUMA)), col, 1.0 + 2.0 * SATURATOR_IMPACT);
#endif
#ifdef HDR
    vec3 hdrBlur = (texture2D(u_texture, uv + vec2(0.01, 0.0)).rgb + texture2D(u_texture, uv - vec2(0.01, 0.0)).rgb
            + texture2D(u_texture, uv + vec2(0.0, 0.01)).rgb + texture2D(u_texture, uv - vec2(0.0, 0.01)).rgb) * 0.25;
    col = col + (col - hdrBlur) * HDR_IMPACT * 4.0;
#endif
#ifdef VIGNETTE
    col *= 1.0 - VIGNETTE_IMPACT * smoothstep(0.3, 0.8, length(v_texCoords - CENTER));
#endif
#ifdef HUENOISE
    col = hueShift(col, (noise(uv * (0.25 + HUE_NOISE_SIZE * 4.0) + t * 0.1) - 0.5) * HUE_NOISE_LEVEL);
#endif
#ifdef VALUENOISE
    col *= 1.0 + (noise(uv * (0.25 + LIGHTNESS_NOISE_SIZE * 4.0) + t * 0.13) - 0.5) * LIGHTNESS_NOISE_LEVEL * 2.0;
#endif
#ifdef RGBNOISE
    vec2 rgbNoisePos = uv * (0.25 + RGB_NOISE_SIZE * 4.0) + t * 0.17;
    col += (vec3(noise(rgbNoisePos), noise(rgbNoisePos + 0.33), noise(rgbNoisePos + 0.66)) - 0.5) * RGB_NOISE_LEVEL;
#endif
#ifdef HUEANIM
    col = hueShift(col, t * HUE_ANIM_SPEED + (uv.x + uv.y) * HUE_ANIM_SCALE * 0.5);
#endif
#ifdef COLORLIMITER
    vec3 limiterHsv = rgb2hsv(col);
    float limiterDistance = abs(limiterHsv.x - COLOR_LIMITER_HUE);
    col = mix(vec3(limiterHsv.z), col, 1.0 - step(COLOR_LIMITER_LIGHTNESS, min(limiterDistance, 1.0 - limiterDistance)));
#endif
#ifdef REDSKINPICK
    vec3 skinHsv = rgb2hsv(col);
    float skinDistance = min(skinHsv.x, 1.0 - skinHsv.x);
    col = mix(vec3(dot(col, LUMA)), col, (1.0 - smoothstep(0.05, 0.12, skinDistance)) * step(0.15, skinHsv.y));
#endif
#ifdef GREENMONITOR
    col = vec3(0.1, 1.0, 0.3) * dot(col, LUMA) * (0.8 + 0.2 * sin(v_texCoords.y * 800.0));
#endif
#ifdef OPAQUECOUCHE
    col = floor(col * 4.0 + 0.5) / 4.0 * 0.8 + 0.2 * vec3(dot(col, LUMA));
#endif
#ifdef STRANGEBW
    col = vec3(abs(sin(dot(col, LUMA) * PI * 1.5)));
#endif
#ifdef DELICATESLOWPLASMA
    col = mix(col, hsv2rgb(vec3(plasma(uv, 20.0, 0.3), 0.6, 1.0)), 0.15);
#endif
#ifdef MEDIUMSLOWPLASMA
    col = mix(col, hsv2rgb(vec3(plasma(uv, 10.0, 0.4), 0.8, 1.0)), 0.3);
#endif
#ifdef HUGESLOWPLASMA
    col = mix(col, hsv2rgb(vec3(plasma(uv, 4.0, 0.3), 0.8, 1.0)), 0.35);
#endif
#ifdef LIQUIDFASTPLASMA
    col = mix(col, hsv2rgb(vec3(plasma(uv + col.rg * 0.1, 8.0, 2.0), 0.9, 1.0)), 0.35);
#endif
#ifdef SLOWTIGHTCRAWL
    col *= 0.7 + 0.6 * plasma(uv * 3.0, 30.0, 0.2);
#endif
#ifdef CMYGLITCH
    float cmyBand = step(0.6, noise(vec2(floor(t * 10.0) / 64.0, floor(uv.y / (0.02 + CMYGLITCH_HEIGHT * 0.2)) / 64.0)));
    float cmyShift = cmyBand * CMYGLITCH_WIDTH * 0.05;
    col = vec3(texture2D(u_texture, uv + vec2(cmyShift, 0.0)).r, col.g, texture2D(u_texture, uv - vec2(cmyShift, 0.0)).b);
#endif
#ifdef ORGANICPLASMA
    col = paint(col, uv, ORGANICPLASMA_SENSITIVITY, ORGANICPLASMA_SCALING, vec3(0.3, 0.1, 0.2), vec3(0.8, 0.4, 0.3), vec3(1.0, 0.9, 0.6), 0.5);
#endif
#ifdef JUNGLESPLASH
    col = paint(col, uv, JUNGLESPLASH_SENSITIVITY, JUNGLESPLASH_SCALING, vec3(0.0, 0.25, 0.05), vec3(0.2, 0.7, 0.1), vec3(1.0, 0.9, 0.2), 1.0);
#endif
#ifdef FLAMES
    col = paint(col, uv - vec2(0.0, t * 0.1), FLAMES_SENSITIVITY, FLAMES_SCALING, vec3(0.5, 0.0, 0.0), vec3(1.0, 0.4, 0.0), vec3(1.0, 0.95, 0.5), 3.0);
#endif
#ifdef COLORPAINT
    col = paint(col, uv, COLORPAINT_SENSITIVITY, COLORPAINT_SCALING, vec3(0.9, 0.1, 0.4), vec3(0.1, 0.5, 0.9), vec3(1.0, 0.9, 0.1), 0.8);
#endif
#ifdef PLASTICS
    col = paint(col, floor(uv * 32.0) / 32.0, PLASTICS_SENSITIVITY, PLASTICS_SCALING, vec3(0.1, 0.1, 0.8), vec3(0.9, 0.2, 0.6), vec3(0.9, 0.9, 0.9), 0.7);
#endif
#ifdef FLUIDY
    vec2 fluidyPos = uv + (texture2D(u_texture_fx, uv * (1.0 + FLUIDY_SCALING * 4.0) + t * 0.05).rg - 0.5) * 0.1;
    col = paint(col, fluidyPos, FLUIDY_SENSITIVITY, FLUIDY_SCALING, vec3(0.0, 0.2, 0.4), vec3(0.2, 0.6, 0.8), vec3(0.9, 1.0, 1.0), 0.6);
#endif
#ifdef TRAIL
    vec2 trailStep = vec2(sin(t * TRAIL_SPEED * 3.0), cos(t * TRAIL_SPEED * 2.0)) * TRAIL_SCALE * 0.02;
    col = col * 0.4 + texture2D(u_texture, uv - trailStep).rgb * 0.3 + texture2D(u_texture, uv - trailStep * 2.0).rgb * 0.2
            + texture2D(u_texture, uv - trailStep * 3.0).rgb * 0.1;
#endif

    // colour effects, country mixer
    float l = dot(col, LUMA);
#ifdef BRAZIL1
    col = palette3(l, BRAZIL_BLUE, BRAZIL_GREEN, BRAZIL_YELLOW);
#endif
#ifdef BRAZIL2
    col = poster3(l, BRAZIL_BLUE, BRAZIL_GREEN, BRAZIL_YELLOW, 0.0);
#endif
#ifdef BRAZIL3
    col = poster3(l, BRAZIL_BLUE, BRAZIL_GREEN, BRAZIL_YELLOW, t * 0.25);
#endif
#ifdef BRAZIL4
    col = flagGlitch(uv, BRAZIL_BLUE, BRAZIL_GREEN, BRAZIL_YELLOW);
#endif
#ifdef BRAZIL5
    col = flagStripes(uv, BRAZIL_GREEN, BRAZIL_YELLOW, BRAZIL_BLUE, col);
#endif
#ifdef INDIA1
    col = palette3(l, INDIA_GREEN, INDIA_SAFFRON, INDIA_WHITE);
#endif
#ifdef INDIA2
    col = poster3(l, INDIA_GREEN, INDIA_SAFFRON, INDIA_WHITE, 0.0);
#endif
#ifdef INDIA3
    col = poster3(l, INDIA_GREEN, INDIA_SAFFRON, INDIA_WHITE, t * 0.25);
#endif
#ifdef INDIA4
    col = flagGlitch(uv, INDIA_GREEN, INDIA_SAFFRON, INDIA_WHITE);
#endif
#ifdef INDIA5
    col = flagOvals(uv, INDIA_SAFFRON, INDIA_WHITE, INDIA_GREEN, col);
#endif
#ifdef USA1
    col = palette3(l, USA_BLUE, USA_RED, USA_WHITE);
#endif
#ifdef USA2
    col = poster3(l, USA_BLUE, USA_RED, USA_WHITE, 0.0);
#endif
#ifdef USA3
    col = poster3(l, USA_BLUE, USA_RED, USA_WHITE, t * 0.25);
#endif
#ifdef USA4
    col = flagGlitch(uv, USA_BLUE, USA_RED, USA_WHITE);
#endif
#ifdef USA5
    col = flagOvals(uv, USA_RED, USA_WHITE, USA_BLUE, col);
#endif

#ifdef MIXORIGINAL
    col = mix(col, texture2D(u_texture, v_texCoords).rgb, MIX_ORIGINAL_PERCENTAGE);
#endif

    gl_FragColor = v_color * vec4(clamp(col, 0.0, 1.0), frame.a);
}
