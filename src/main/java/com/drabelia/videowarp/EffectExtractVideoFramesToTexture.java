package com.drabelia.videowarp;

/** The texture extractor the app creates; the work is in ExtractVideoFramesToTexture. */
public class EffectExtractVideoFramesToTexture extends ExtractVideoFramesToTexture {
}
