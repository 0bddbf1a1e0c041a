package de.evlator.widgets;

public final class R {
    private R() {}

    public static final class attr {
        public static final int durationHide = 0x7f0401e0;
        public static final int pitCollapsible = 0x7f04041f;
        public static final int pitFilterOnFocus = 0x7f040420;
        public static final int pitFont = 0x7f040421;
        public static final int pitFontMeasureWithStyle = 0x7f040422;
        public static final int pitFontStyle = 0x7f040423;
        public static final int pitFontStylePressed = 0x7f040424;
        public static final int pitFontStyleSelected = 0x7f040425;
        public static final int pitHintFocusHide = 0x7f040426;
        public static final int pitItemDecoration = 0x7f040427;
        public static final int pitSize = 0x7f040428;
        public static final int pitTextFadingLength = 0x7f040429;
        public static final int pitTranslationKey = 0x7f04042a;
        public static final int pitTranslationRes = 0x7f04042b;
        public static final int pitUnderlineBreak = 0x7f04042c;
        public static final int pitUnderlineMargin = 0x7f04042d;
        public static final int pitUnderlineSize = 0x7f04042e;
        public static final int srcCompat = 0x7f0404f2;
        public static final int useMatrix = 0x7f040602;

        private attr() {}
    }
    public static final class id {
        public static final int always = 0x7f0a005b;
        public static final int never = 0x7f0a02dd;
        public static final int pit_image = 0x7f0a031a;
        public static final int pit_translation = 0x7f0a031b;
        public static final int pit_translation_hint = 0x7f0a031c;
        public static final int threshold = 0x7f0a042a;

        private id() {}
    }
    public static final class styleable {
        public static final int[] AutoCompleteTextView = {
            0x7f040420, 0x7f040421, 0x7f040422, 0x7f040423,
            0x7f040424, 0x7f040425
        };
        public static final int AutoCompleteTextView_pitFilterOnFocus = 0;
        public static final int AutoCompleteTextView_pitFont = 1;
        public static final int AutoCompleteTextView_pitFontMeasureWithStyle = 2;
        public static final int AutoCompleteTextView_pitFontStyle = 3;
        public static final int AutoCompleteTextView_pitFontStylePressed = 4;
        public static final int AutoCompleteTextView_pitFontStyleSelected = 5;
        public static final int[] Button = {
            0x01010097, 0x0101011e, 0x0101026f, 0x7f040199,
            0x7f040267, 0x7f040421, 0x7f040422, 0x7f040423,
            0x7f040424, 0x7f040425, 0x7f04042a, 0x7f04042b,
            0x7f04042c, 0x7f04042d, 0x7f04042e
        };
        public static final int Button_android_adjustViewBounds = 1;
        public static final int Button_android_onClick = 2;
        public static final int Button_android_textStyle = 0;
        public static final int Button_customFont = 3;
        public static final int Button_globalTextScaleAware = 4;
        public static final int Button_pitFont = 5;
        public static final int Button_pitFontMeasureWithStyle = 6;
        public static final int Button_pitFontStyle = 7;
        public static final int Button_pitFontStylePressed = 8;
        public static final int Button_pitFontStyleSelected = 9;
        public static final int Button_pitTranslationKey = 10;
        public static final int Button_pitTranslationRes = 11;
        public static final int Button_pitUnderlineBreak = 12;
        public static final int Button_pitUnderlineMargin = 13;
        public static final int Button_pitUnderlineSize = 14;
        public static final int[] EditText = {
            0x01010097, 0x7f040199, 0x7f0403ed, 0x7f0403fb,
            0x7f040421, 0x7f040422, 0x7f040423, 0x7f040424,
            0x7f040425, 0x7f040426, 0x7f04042a, 0x7f04042b,
            0x7f04042c, 0x7f04042d, 0x7f04042e
        };
        public static final int EditText_android_textStyle = 0;
        public static final int EditText_customFont = 1;
        public static final int EditText_onChanged = 2;
        public static final int EditText_onSubmit = 3;
        public static final int EditText_pitFont = 4;
        public static final int EditText_pitFontMeasureWithStyle = 5;
        public static final int EditText_pitFontStyle = 6;
        public static final int EditText_pitFontStylePressed = 7;
        public static final int EditText_pitFontStyleSelected = 8;
        public static final int EditText_pitHintFocusHide = 9;
        public static final int EditText_pitTranslationKey = 10;
        public static final int EditText_pitTranslationRes = 11;
        public static final int EditText_pitUnderlineBreak = 12;
        public static final int EditText_pitUnderlineMargin = 13;
        public static final int EditText_pitUnderlineSize = 14;
        public static final int[] FadeFrameLayout = {
            0x01010141, 0x01010194, 0x01010198, 0x7f0401e0,
            0x7f0404ca
        };
        public static final int FadeFrameLayout_android_duration = 2;
        public static final int FadeFrameLayout_android_interpolator = 0;
        public static final int FadeFrameLayout_android_visible = 1;
        public static final int FadeFrameLayout_durationHide = 3;
        public static final int FadeFrameLayout_shown = 4;
        public static final int[] PitDrawableStates = {
            0x0101009c, 0x0101009d, 0x0101009e, 0x0101009f,
            0x010100a0, 0x010100a1, 0x010100a2, 0x010100a3,
            0x010100a4, 0x010100a5, 0x010100a6, 0x010100a7,
            0x010102fe, 0x0101031b, 0x01010367, 0x01010368,
            0x01010369
        };
        public static final int PitDrawableStates_android_state_accelerated = 13;
        public static final int PitDrawableStates_android_state_activated = 12;
        public static final int PitDrawableStates_android_state_active = 6;
        public static final int PitDrawableStates_android_state_checkable = 3;
        public static final int PitDrawableStates_android_state_checked = 4;
        public static final int PitDrawableStates_android_state_drag_can_accept = 15;
        public static final int PitDrawableStates_android_state_drag_hovered = 16;
        public static final int PitDrawableStates_android_state_enabled = 2;
        public static final int PitDrawableStates_android_state_first = 8;
        public static final int PitDrawableStates_android_state_focused = 0;
        public static final int PitDrawableStates_android_state_hovered = 14;
        public static final int PitDrawableStates_android_state_last = 10;
        public static final int PitDrawableStates_android_state_middle = 9;
        public static final int PitDrawableStates_android_state_pressed = 11;
        public static final int PitDrawableStates_android_state_selected = 5;
        public static final int PitDrawableStates_android_state_single = 7;
        public static final int PitDrawableStates_android_state_window_focused = 1;
        public static final int[] PitFontStyle = {
            0x7f040423
        };
        public static final int PitFontStyle_pitFontStyle = 0;
        public static final int[] PitFontStyleStateList = {
            0x7f040423, 0x7f040424, 0x7f040425
        };
        public static final int PitFontStyleStateList_pitFontStyle = 0;
        public static final int PitFontStyleStateList_pitFontStylePressed = 1;
        public static final int PitFontStyleStateList_pitFontStyleSelected = 2;
        public static final int[] PitSize = {
            0x7f040428
        };
        public static final int PitSize_pitSize = 0;
        public static final int[] PitSpacing = {
            0x01010114, 0x01010115
        };
        public static final int PitSpacing_android_horizontalSpacing = 0;
        public static final int PitSpacing_android_verticalSpacing = 1;
        public static final int[] PitTextHelper = {
            0x7f040421, 0x7f040422, 0x7f040423, 0x7f040424,
            0x7f040425, 0x7f04042a, 0x7f04042b, 0x7f04042c,
            0x7f04042d, 0x7f04042e
        };
        public static final int PitTextHelper_pitFont = 0;
        public static final int PitTextHelper_pitFontMeasureWithStyle = 1;
        public static final int PitTextHelper_pitFontStyle = 2;
        public static final int PitTextHelper_pitFontStylePressed = 3;
        public static final int PitTextHelper_pitFontStyleSelected = 4;
        public static final int PitTextHelper_pitTranslationKey = 5;
        public static final int PitTextHelper_pitTranslationRes = 6;
        public static final int PitTextHelper_pitUnderlineBreak = 7;
        public static final int PitTextHelper_pitUnderlineMargin = 8;
        public static final int PitTextHelper_pitUnderlineSize = 9;
        public static final int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1, 0x01010114,
            0x01010115, 0x7f040225, 0x7f040226, 0x7f040227,
            0x7f040228, 0x7f040229, 0x7f0402ec, 0x7f040427,
            0x7f040473, 0x7f0404e1, 0x7f0404f4
        };
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_horizontalSpacing = 3;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_android_verticalSpacing = 4;
        public static final int RecyclerView_fastScrollEnabled = 5;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 7;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 8;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 9;
        public static final int RecyclerView_layoutManager = 10;
        public static final int RecyclerView_pitItemDecoration = 11;
        public static final int RecyclerView_reverseLayout = 12;
        public static final int RecyclerView_spanCount = 13;
        public static final int RecyclerView_stackFromEnd = 14;
        public static final int[] ScaleFitImageView = {
            0x010100af, 0x01010119, 0x0101011d, 0x0101011e,
            0x7f0404f2, 0x7f040602
        };
        public static final int ScaleFitImageView_android_adjustViewBounds = 3;
        public static final int ScaleFitImageView_android_gravity = 0;
        public static final int ScaleFitImageView_android_scaleType = 2;
        public static final int ScaleFitImageView_android_src = 1;
        public static final int ScaleFitImageView_srcCompat = 4;
        public static final int ScaleFitImageView_useMatrix = 5;
        public static final int[] TextInputLayout = {
            0x0101000e, 0x0101009a, 0x0101011f, 0x0101013f,
            0x01010150, 0x01010157, 0x0101015a, 0x7f040099,
            0x7f04009a, 0x7f04009b, 0x7f04009c, 0x7f04009d,
            0x7f04009e, 0x7f04009f, 0x7f0400a0, 0x7f0400a1,
            0x7f0400a2, 0x7f0400a3, 0x7f040189, 0x7f04018a,
            0x7f04018b, 0x7f04018c, 0x7f04018d, 0x7f04018e,
            0x7f040191, 0x7f040192, 0x7f0401f1, 0x7f0401f2,
            0x7f0401f3, 0x7f0401f4, 0x7f0401f5, 0x7f0401f6,
            0x7f0401f7, 0x7f0401f8, 0x7f0401ff, 0x7f040200,
            0x7f040201, 0x7f040202, 0x7f040203, 0x7f040204,
            0x7f040206, 0x7f040207, 0x7f04020a, 0x7f040280,
            0x7f040281, 0x7f040282, 0x7f040283, 0x7f04028b,
            0x7f04028c, 0x7f04028d, 0x7f04028e, 0x7f040411,
            0x7f040412, 0x7f040413, 0x7f040414, 0x7f040415,
            0x7f04042a, 0x7f04042b, 0x7f040431, 0x7f040432,
            0x7f040433, 0x7f04044a, 0x7f04044b, 0x7f04044c,
            0x7f0404a5, 0x7f0404ad, 0x7f0404f6, 0x7f0404f7,
            0x7f0404f8, 0x7f0404f9, 0x7f0404fa, 0x7f0404fb,
            0x7f0404fc, 0x7f040519, 0x7f04051a, 0x7f04051b
        };
        public static final int TextInputLayout_android_enabled = 0;
        public static final int TextInputLayout_android_hint = 4;
        public static final int TextInputLayout_android_maxEms = 5;
        public static final int TextInputLayout_android_maxWidth = 2;
        public static final int TextInputLayout_android_minEms = 6;
        public static final int TextInputLayout_android_minWidth = 3;
        public static final int TextInputLayout_android_textColorHint = 1;
        public static final int TextInputLayout_boxBackgroundColor = 7;
        public static final int TextInputLayout_boxBackgroundMode = 8;
        public static final int TextInputLayout_boxCollapsedPaddingTop = 9;
        public static final int TextInputLayout_boxCornerRadiusBottomEnd = 10;
        public static final int TextInputLayout_boxCornerRadiusBottomStart = 11;
        public static final int TextInputLayout_boxCornerRadiusTopEnd = 12;
        public static final int TextInputLayout_boxCornerRadiusTopStart = 13;
        public static final int TextInputLayout_boxStrokeColor = 14;
        public static final int TextInputLayout_boxStrokeErrorColor = 15;
        public static final int TextInputLayout_boxStrokeWidth = 16;
        public static final int TextInputLayout_boxStrokeWidthFocused = 17;
        public static final int TextInputLayout_counterEnabled = 18;
        public static final int TextInputLayout_counterMaxLength = 19;
        public static final int TextInputLayout_counterOverflowTextAppearance = 20;
        public static final int TextInputLayout_counterOverflowTextColor = 21;
        public static final int TextInputLayout_counterTextAppearance = 22;
        public static final int TextInputLayout_counterTextColor = 23;
        public static final int TextInputLayout_cursorColor = 24;
        public static final int TextInputLayout_cursorErrorColor = 25;
        public static final int TextInputLayout_endIconCheckable = 26;
        public static final int TextInputLayout_endIconContentDescription = 27;
        public static final int TextInputLayout_endIconDrawable = 28;
        public static final int TextInputLayout_endIconMinSize = 29;
        public static final int TextInputLayout_endIconMode = 30;
        public static final int TextInputLayout_endIconScaleType = 31;
        public static final int TextInputLayout_endIconTint = 32;
        public static final int TextInputLayout_endIconTintMode = 33;
        public static final int TextInputLayout_errorAccessibilityLiveRegion = 34;
        public static final int TextInputLayout_errorContentDescription = 35;
        public static final int TextInputLayout_errorEnabled = 36;
        public static final int TextInputLayout_errorIconDrawable = 37;
        public static final int TextInputLayout_errorIconTint = 38;
        public static final int TextInputLayout_errorIconTintMode = 39;
        public static final int TextInputLayout_errorTextAppearance = 40;
        public static final int TextInputLayout_errorTextColor = 41;
        public static final int TextInputLayout_expandedHintEnabled = 42;
        public static final int TextInputLayout_helperText = 43;
        public static final int TextInputLayout_helperTextEnabled = 44;
        public static final int TextInputLayout_helperTextTextAppearance = 45;
        public static final int TextInputLayout_helperTextTextColor = 46;
        public static final int TextInputLayout_hintAnimationEnabled = 47;
        public static final int TextInputLayout_hintEnabled = 48;
        public static final int TextInputLayout_hintTextAppearance = 49;
        public static final int TextInputLayout_hintTextColor = 50;
        public static final int TextInputLayout_passwordToggleContentDescription = 51;
        public static final int TextInputLayout_passwordToggleDrawable = 52;
        public static final int TextInputLayout_passwordToggleEnabled = 53;
        public static final int TextInputLayout_passwordToggleTint = 54;
        public static final int TextInputLayout_passwordToggleTintMode = 55;
        public static final int TextInputLayout_pitTranslationKey = 56;
        public static final int TextInputLayout_pitTranslationRes = 57;
        public static final int TextInputLayout_placeholderText = 58;
        public static final int TextInputLayout_placeholderTextAppearance = 59;
        public static final int TextInputLayout_placeholderTextColor = 60;
        public static final int TextInputLayout_prefixText = 61;
        public static final int TextInputLayout_prefixTextAppearance = 62;
        public static final int TextInputLayout_prefixTextColor = 63;
        public static final int TextInputLayout_shapeAppearance = 64;
        public static final int TextInputLayout_shapeAppearanceOverlay = 65;
        public static final int TextInputLayout_startIconCheckable = 66;
        public static final int TextInputLayout_startIconContentDescription = 67;
        public static final int TextInputLayout_startIconDrawable = 68;
        public static final int TextInputLayout_startIconMinSize = 69;
        public static final int TextInputLayout_startIconScaleType = 70;
        public static final int TextInputLayout_startIconTint = 71;
        public static final int TextInputLayout_startIconTintMode = 72;
        public static final int TextInputLayout_suffixText = 73;
        public static final int TextInputLayout_suffixTextAppearance = 74;
        public static final int TextInputLayout_suffixTextColor = 75;
        public static final int[] TextView = {
            0x01010095, 0x01010097, 0x01010098, 0x010100af,
            0x0101011e, 0x0101014f, 0x01010218, 0x0101026f,
            0x7f0400b7, 0x7f04015d, 0x7f040199, 0x7f04019a,
            0x7f04019b, 0x7f040261, 0x7f040267, 0x7f040395,
            0x7f04041f, 0x7f040421, 0x7f040422, 0x7f040423,
            0x7f040424, 0x7f040425, 0x7f040429, 0x7f04042a,
            0x7f04042b, 0x7f04042c, 0x7f04042d, 0x7f04042e,
            0x7f04046f, 0x7f040595, 0x7f040596, 0x7f0405fb
        };
        public static final int TextView_android_adjustViewBounds = 4;
        public static final int TextView_android_gravity = 3;
        public static final int TextView_android_lineSpacingMultiplier = 6;
        public static final int TextView_android_onClick = 7;
        public static final int TextView_android_text = 5;
        public static final int TextView_android_textColor = 2;
        public static final int TextView_android_textSize = 0;
        public static final int TextView_android_textStyle = 1;
        public static final int TextView_caps = 8;
        public static final int TextView_compoundTint = 9;
        public static final int TextView_customFont = 10;
        public static final int TextView_customFontPressed = 11;
        public static final int TextView_customFontSelected = 12;
        public static final int TextView_forceSingleLine = 13;
        public static final int TextView_globalTextScaleAware = 14;
        public static final int TextView_measureSizeWith = 15;
        public static final int TextView_pitCollapsible = 16;
        public static final int TextView_pitFont = 17;
        public static final int TextView_pitFontMeasureWithStyle = 18;
        public static final int TextView_pitFontStyle = 19;
        public static final int TextView_pitFontStylePressed = 20;
        public static final int TextView_pitFontStyleSelected = 21;
        public static final int TextView_pitTextFadingLength = 22;
        public static final int TextView_pitTranslationKey = 23;
        public static final int TextView_pitTranslationRes = 24;
        public static final int TextView_pitUnderlineBreak = 25;
        public static final int TextView_pitUnderlineMargin = 26;
        public static final int TextView_pitUnderlineSize = 27;
        public static final int TextView_relayVisibilityTo = 28;
        public static final int TextView_textStylePressed = 29;
        public static final int TextView_textStyleSelected = 30;
        public static final int TextView_underlined = 31;

        private styleable() {}
    }
}
