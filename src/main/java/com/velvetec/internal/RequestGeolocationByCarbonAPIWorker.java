/*
 * Builds a set of lower-cased tokens from one input string and answers membership questions about
 * it. parse removes every match of one decoded pattern, splits on a second, and keeps the raw
 * input for sourceString. The boolean methods then test fixed keys such as "camera" or "cpu", or
 * strings produced at call time by decode or decodeWithParams. Three public methods go through
 * dispatch, which picks a private worker from the sum of two integer arguments. All methods share
 * static counters that each call advances modulo 128, so calls on any instance change them.
 */
package com.velvetec.internal;

import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Extending HashSet makes every query a plain contains on the parsed tokens, and repeated tokens
 * collapse into one entry.
 */
public final class RequestGeolocationByCarbonAPIWorker extends HashSet<String> {
    /**
     * The raw input exactly as passed to parse, before lowering or splitting; the set itself holds
     * only the processed tokens.
     */
    private final String source;
    /**
     * Shared step counters: each update is a non-negative value plus a constant taken modulo 128,
     * so they stay within 0..127. They are static, so any call on any instance changes them.
     */
    private static int flipIndex = 1;
    /**
     * Advanced only inside decode and decodeWithParams, separately from flipIndex and flipCounter.
     */
    private static int flipIndexA = 0;
    private static int flipIndexB = 1;
    private static int flipCounter = 0;
    /**
     * These keys are never used as stored. Each read XORs one with a long constant and narrows the
     * result to int, giving a table start index, the first output char and a length offset.
     */
    private static int indexBase = -1816295905;
    /**
     * Source tables for the decoders. Each element is XORed with a long constant and narrowed on
     * read, so stored values differ from the values the decoders use.
     */
    private static char[] charData = {};
    private static int charKey = -1669983892;
    private static int shiftKey = 1210012414;
    private static byte[] byteData = {};
    private static short[] shortData = {};

    // Selects the implementation from the two keys: 1 reads the source, 2 checks "camera", anything else checks args[1].
    public static Object dispatch(Object[] args, int ident1, int dispatchKey, int ident2) {
        // The expression below always equals ident1 + dispatchKey with int wraparound, and ident2
        // cancels out. Checking all eight bit combinations of the three inputs shows the extra
        // bitwise terms sum to zero.
        int notIdent1 = ~ident1;
        int notKey = ~dispatchKey;
        int computed = ident1 * -947 + dispatchKey * 949 + (~(notKey | ident2) | notIdent1) * -948
                + ~(~ident2 | (notIdent1 | notKey)) * -948 + (ident1 | notKey) * 948;
        switch (computed) {
            case 1:
                // sourceString passes -1588314182 and 1588314183, which sum to 1 and reach this
                // case.
                return readSource((RequestGeolocationByCarbonAPIWorker) args[0]);
            case 2:
                // dispatchBoolean passes -1192969867 and 1192969869, which sum to 2.
                return checkCamera((RequestGeolocationByCarbonAPIWorker) args[0]);
            default:
                // containsDecodedOf passes 534293687 and -534293687, which sum to 0 and land here,
                // so args must hold the key at index 1.
                return checkContains((RequestGeolocationByCarbonAPIWorker) args[0], (String) args[1]);
        }
    }

    // Builds a set from the lower-cased input, split into tokens.
    public static RequestGeolocationByCarbonAPIWorker parse(String input) {
        int tmp = 2 % 2;
        flipCounter = (flipIndex + 65) % 128;
        if (flipCounter % 2 != 0) {
            throw null;
        }

        // Null or empty input returns null rather than an empty set, so callers must check the
        // result before use.
        if (input == null || input.isEmpty()) {
            return null;
        }

        // The constructor stores the raw input, and the set is filled only after the cleanup and
        // split below.
        RequestGeolocationByCarbonAPIWorker worker = new RequestGeolocationByCarbonAPIWorker(input);
        // toLowerCase without an argument uses the default locale, so the tokens can differ
        // between device locales.
        String lower = input.toLowerCase();

        int[] params = {};
        Object[] out = new Object[1];
        // The first decoded string is treated as a regular expression, and every match is removed
        // from the lowered text.
        decode(null, params, true, out);
        String decoded = (String) out[0];
        String cleaned = lower.replaceAll(decoded.intern(), "");

        // These platform-derived values and constants become the decoder keys, so changing any of
        // them changes the split pattern decoded next.
        byte by = (byte) (ViewConfiguration.getPressedStateDuration() >> 16);
        int param1 = -81 - (ViewConfiguration.getKeyRepeatDelay() >> 16);
        int param2 = 610085710 + TextUtils.lastIndexOf("", '0', 0, 0);
        int param3 = 731298924 + (android.os.Process.myPid() >> 22);
        float resScroll = ViewConfiguration.getScrollFriction();
        short sh = (short) (46 - (resScroll > 0.0f ? 1 : (resScroll == 0.0f ? 0 : -1)));

        Object[] out2 = new Object[1];
        decodeWithParams(by, param1, param2, param3, sh, out2);
        decoded = (String) out2[0];

        // String.split drops trailing empty tokens but keeps a leading one when the text starts
        // with a delimiter, so the set can contain "".
        String[] parts = cleaned.split(decoded.intern());
        // Adding through the set keeps one copy of each repeated token.
        worker.addAll(Arrays.asList(parts));

        flipIndex = (flipCounter + 9) % 128;
        int test = flipIndex % 2;
        return worker;
    }

    /**
     * Private, so instances come only from parse; the set starts empty and parse fills it after
     * construction.
     */
    private RequestGeolocationByCarbonAPIWorker(String str) {
        source = str;
    }

    /**
     * Returns the raw input and is reached only through dispatch selector 1.
     */
    private static String readSource(RequestGeolocationByCarbonAPIWorker self) {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 61) % 128;
        int check = flipCounter % 2;
        String result = self.source;
        if (check != 0) {
            int tmp = 63 / 0;
        }
        int next = flipCounter + 53;
        flipIndex = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return result;
    }

    /**
     * Reached through dispatch selector 2; it tests the literal token "camera".
     */
    private static boolean checkCamera(RequestGeolocationByCarbonAPIWorker self) {
        int mod = 2 % 2;
        flipIndex = (flipCounter + 77) % 128;
        int check = flipIndex % 2;
        boolean result = self.contains("camera");
        if (check == 0) {
            int tmp = 11 / 0;
        }
        flipCounter = (flipIndex + 115) % 128;
        if (flipCounter % 2 != 0) {
            Object obj = null;
            obj.hashCode();
            throw null;
        }
        return result;
    }

    /**
     * The default dispatch selector, which tests whatever string the caller placed in args[1].
     */
    private static boolean checkContains(RequestGeolocationByCarbonAPIWorker self, String key) {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 99) % 128;
        int check = flipCounter % 2;
        boolean result = self.contains(key);
        if (check != 0) {
            int tmp = 75 / 0;
        }
        flipCounter = (flipIndex + 3) % 128;
        int test = flipCounter % 2;
        return result;
    }

    /**
     * The dispatch sum here is 1, which selects readSource. The identity hash passed last has no
     * effect on the choice.
     */
    public final String sourceString() {
        return (String) dispatch(new Object[]{this}, -1588314182, 1588314182 + 1, System.identityHashCode(this));
    }

    /**
     * Tests for the empty token that split leaves when the lowered text begins with a delimiter.
     */
    public final boolean containsEmptyString() {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 57) % 128;
        int alt = flipCounter % 2;
        boolean contained = contains("");
        flipIndex = (flipCounter + 7) % 128;
        if (flipIndex % 2 == 0) {
            Object obj = null;
            obj.hashCode();
            throw null;
        }
        return contained;
    }

    /**
     * Tests a string decoded from charData on each call. Both branches make the same decode call,
     * so the parity value only advances the counter.
     */
    public final boolean containsDecodedC() {
        int mod = 2 % 2;
        flipIndex = (flipCounter + 35) % 128;
        int alt = flipIndex % 2;
        int[] params = {};
        Object[] out = new Object[1];
        if (alt == 0) {
            decode("", params, false, out);
        } else {
            decode("", params, false, out);
        }
        // interning does not change the result, because HashSet.contains compares by equals.
        boolean result = contains(((String) out[0]).intern());
        flipCounter = (flipIndex + 23) % 128;
        int test = flipCounter % 2;
        if (test != 0) {
            int tmp = 16 / 0;
        }
        return result;
    }

    /**
     * The dispatch sum here is 0, so the call falls through to checkContains and tests key exactly
     * as given. Nothing is decoded, despite the name.
     */
    public final boolean containsDecodedOf(String key) {
        return (Boolean) dispatch(new Object[]{this, key}, 534293687, -534293687, System.identityHashCode(this));
    }

    /**
     * As in the other decodeWithParams callers, the key arguments combine platform call results
     * with constants, and the string is decoded again on every call.
     */
    public final boolean containsDecodedE() {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 47) % 128;
        int alt = flipCounter % 2;

        byte by = (byte) (ViewConfiguration.getTouchSlop() >> 8);
        int param1 = ExpandableListView.getPackedPositionChild(0L) - 78;
        long packed = ExpandableListView.getPackedPositionForGroup(0);
        int param2 = 610085726 + (packed < 0L ? -1 : (packed == 0L ? 0 : 1));
        int param3 = 731298990 - View.combineMeasuredStates(0, 0);
        short sh = (short) (-93 - TextUtils.indexOf("", '0'));

        Object[] out = new Object[1];
        decodeWithParams(by, param1, param2, param3, sh, out);
        String decoded = (String) out[0];
        // The decoded string is looked up as a whole token, so it must match a split piece
        // exactly, including case.
        boolean result = contains(decoded.intern());

        flipCounter = (flipIndex + 19) % 128;
        int check = flipCounter % 2;
        if (check != 0) {
            Object obj = null;
            obj.hashCode();
            throw null;
        }
        return result;
    }

    /**
     * Tests a string decoded from charData without reversal; the counter updates do not change the
     * result.
     */
    public final boolean containsDecodedG() {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 119) % 128;
        int alt = flipCounter % 2;

        int[] params = {};
        Object[] out = new Object[1];
        decode("", params, false, out);
        String decoded = (String) out[0];
        boolean result = contains(decoded.intern());

        flipCounter = (flipIndex + 17) % 128;
        int test = flipCounter % 2;
        return result;
    }

    /**
     * Tests for the literal token "cpu" after lowering and splitting.
     */
    public final boolean hasCpu() {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 53) % 128;
        int check = flipCounter % 2;
        boolean res = contains("cpu");
        flipIndex = (flipCounter + 47) % 128;
        int test = flipIndex % 2;
        return res;
    }

    /**
     * Tests for the literal token "manufacture_display".
     */
    public final boolean containsManufactureDisplay() {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 17) % 128;
        int check = flipCounter % 2;
        boolean res = contains("manufacture_display");
        if (check != 0) {
            int tmp = 72 / 0;
        }
        return res;
    }

    /**
     * Tests a string decoded by decodeWithParams from keys built from platform calls.
     */
    public final boolean containsDecodedB() {
        int mod = 2 % 2;
        flipIndex = (flipCounter + 125) % 128;
        int check = flipIndex % 2;

        float resScroll = TypedValue.complexToFloat(0);
        byte by = (byte) (resScroll > 0.0f ? 1 : (resScroll == 0.0f ? 0 : -1));
        int param1 = -19 - AndroidCharacter.getMirror('0');
        int param2 = 610085709 - (android.os.Process.myPid() >> 22);
        int param3 = 731298980 - TextUtils.indexOf("", "", 0, 0);
        short sh = (short) (77 - View.resolveSizeAndState(0, 0, 0));

        Object[] out = new Object[1];
        decodeWithParams(by, param1, param2, param3, sh, out);
        String decoded = (String) out[0];
        boolean result = contains(decoded.intern());

        flipCounter = (flipIndex + 67) % 128;
        int test = flipCounter % 2;
        return result;
    }

    /**
     * Tests for the literal token "signature_pi".
     */
    public final boolean containsSignaturePi() {
        int mod = 2 % 2;
        flipIndex = (flipCounter + 83) % 128;
        int check = flipIndex % 2;
        String target = "signature_pi";
        if (check == 0) {
            contains(target);
            throw null;
        }
        return contains(target);
    }

    /**
     * Tests a string decoded by decodeWithParams; only its key arguments differ from the other
     * callers.
     */
    public final boolean containsDecodedF() {
        int mod = 2 % 2;
        flipIndex = (flipCounter + 57) % 128;
        int check = flipIndex % 2;

        byte by = (byte) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
        int param1 = -69 - View.MeasureSpec.makeMeasureSpec(0, 0);
        int param2 = 610085727 - TextUtils.indexOf("", '0', 0);
        int param3 = 731298995 - (ViewConfiguration.getTapTimeout() >> 16);
        short sh = (short) (-91 - TextUtils.getOffsetAfter("", 0));

        Object[] out = new Object[1];
        decodeWithParams(by, param1, param2, param3, sh, out);
        String decoded = (String) out[0];
        boolean result = contains(decoded.intern());

        flipCounter = (flipIndex + 55) % 128;
        int test = flipCounter % 2;
        return result;
    }

    /**
     * Tests for the literal token "audio_output".
     */
    public final boolean hasAudioOutput() {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 103) % 128;
        int check = flipCounter % 2;
        boolean res = contains("audio_output");
        flipCounter = (flipIndex + 113) % 128;
        int test = flipCounter % 2;
        return res;
    }

    /**
     * Both branches decode with reversal enabled, so the tested string is the same whichever
     * parity occurs.
     */
    public final boolean containsDecodedH() {
        int mod = 2 % 2;
        flipIndex = (flipCounter + 113) % 128;
        int check = flipIndex % 2;
        int[] params = {};
        Object[] out = new Object[1];
        if (check != 0) {
            decode("", params, true, out);
        } else {
            decode("", params, true, out);
        }
        String decoded = (String) out[0];
        return contains(decoded.intern());
    }

    /**
     * The dispatch sum here is 2, which selects checkCamera, so this reports whether "camera" is a
     * token.
     */
    public final boolean dispatchBoolean() {
        return (Boolean) dispatch(new Object[]{this}, -1192969867, 1192969867 + 2, System.identityHashCode(this));
    }

    /**
     * Tests a string decoded by decodeWithParams; several key arguments come from TextUtils
     * lookups on an empty string.
     */
    public final boolean containsDecodedD() {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 77) % 128;
        int check = flipCounter % 2;

        byte by = (byte) (-1 - TextUtils.indexOf("", '0', 0));
        int param1 = -79 - TextUtils.indexOf("", '0', 0, 0);
        int param2 = 610085723 + KeyEvent.keyCodeFromString("");
        int param3 = 731298997 - ExpandableListView.getPackedPositionType(0L);
        short sh = (short) (TextUtils.lastIndexOf("", '0') - 94);

        Object[] out = new Object[1];
        decodeWithParams(by, param1, param2, param3, sh, out);
        String decoded = (String) out[0];
        boolean result = contains(decoded.intern());
        flipIndex = (flipCounter + 59) % 128;
        int test = flipIndex % 2;
        if (test == 0) {
            throw null;
        }
        return result;
    }

    /**
     * Makes the same membership test for "" as containsEmptyString, with a different counter step.
     */
    public final boolean containsEmptyKey() {
        int mod = 2 % 2;
        flipCounter = (flipIndex + 51) % 128;
        if (flipCounter % 2 != 0) {
            contains("");
            Object obj = null;
            obj.hashCode();
            throw null;
        }
        return contains("");
    }

    /**
     * Tests a string decoded from charData with reversal enabled.
     */
    public final boolean containsDecodedA() {
        int mod = 2 % 2;
        flipIndex = (flipCounter + 17) % 128;
        int check = flipIndex % 2;

        int[] params = {};
        Object[] out = new Object[1];
        decode("", params, true, out);
        boolean result = contains(((String) out[0]).intern());
        flipCounter = (flipIndex + 19) % 128;
        int test = flipCounter % 2;
        if (test != 0) {
            int tmp = 58 / 0;
        }
        return result;
    }

    // Decodes a string from charData: optional bit mix from encoded, rotation, reversal and key subtraction.
    private static void decode(String encoded, int[] keys, boolean reverse, Object[] out) {
        byte[] inputBytes;
        try {
            int state = 2 % 2;
            // Bytes from encoded, when given, drive a per-character mix. ISO-8859-1 yields one
            // byte per char, so byte i lines up with char i.
            if (encoded != null) {
                flipIndexB = (flipIndexA + 37) % 128;
                if (flipIndexB % 2 == 0) {
                    inputBytes = encoded.getBytes("ISO-8859-1");
                    Object poison = null;
                    poison.hashCode();
                    throw null;
                }
                inputBytes = encoded.getBytes("ISO-8859-1");
            } else {
                inputBytes = (byte[]) null;
            }
            byte[] bytes = inputBytes;
            IndexState index = new IndexState();
            // Layout of keys: [0] is the start offset into charData, [1] the output length, [2]
            // the amount subtracted from each char and [3] the rotation count.
            int offset = keys[0];
            int length = keys[1];
            int key2 = keys[2];
            int rotate = keys[3];
            char[] tmpArr;
            if (charData != null) {
                char[] tmp = charData;
                int len = tmp.length;
                tmpArr = new char[len];
                for (int item = 0; item < len; item++) {
                    flipIndexA = (flipIndexB + 19) % 128;
                    int parity = flipIndexA % 2;
                    // The long XOR result is narrowed to char, so only its low 16 bits affect each
                    // element.
                    tmpArr[item] = (char) (tmp[item] ^ 0xaddee2b0cf24dfe0L);
                }
            } else {
                tmpArr = charData;
            }
            char[] buffer = new char[length];
            // Copies length chars starting at offset. A range beyond the table raises an
            // exception, which the catch block rethrows.
            System.arraycopy(tmpArr, offset, buffer, 0, length);
            char[] step = buffer;
            if (bytes != null) {
                flipIndexA = (flipIndexB + 123) % 128;
                int parity = flipIndexA % 2;
                char[] tmpArr2 = new char[length];
                index.index = 0;
                char last = 0;
                // Each output char depends on the previous output: 2*c, plus 1 when the matching
                // byte is 1, minus the last char. For example, c=5 and last=3 give 8 with byte 1
                // and 7 otherwise. char arithmetic wraps modulo 65536.
                while (index.index < length) {
                    char next;
                    if (bytes[index.index] == 1) {
                        next = (char) (step[index.index] * 2 + 1 - last);
                    } else {
                        next = (char) (step[index.index] * 2 - last);
                    }
                    tmpArr2[index.index] = next;
                    last = tmpArr2[index.index];
                    index.index = index.index + 1;
                }
                step = tmpArr2;
            }
            if (rotate > 0) {
                flipIndexA = (flipIndexB + 45) % 128;
                if (flipIndexA % 2 == 0) {
                    // Rotates left by rotate: the first rotate chars move to the end, so with
                    // length 5 and rotate 2, "abcde" becomes "cdeab".
                    char[] tmp1 = new char[length];
                    System.arraycopy(step, 0, tmp1, 0, length);
                    int split = length - rotate;
                    System.arraycopy(tmp1, 0, step, split, rotate);
                    System.arraycopy(tmp1, rotate, step, 0, split);
                } else {
                    char[] tmp1 = new char[length];
                    System.arraycopy(step, 1, tmp1, 0, length);
                    int half = length >> rotate;
                    System.arraycopy(tmp1, 1, step, half, rotate);
                    System.arraycopy(tmp1, rotate, step, 1, half);
                }
                flipIndexB = (flipIndexA + 119) % 128;
                int parity = flipIndexB % 2;
            }
            // Reverses into a fresh array, where index i takes the old index length-1-i.
            if (reverse) {
                flipIndexB = (flipIndexA + 119) % 128;
                int parity = flipIndexB % 2;
                char[] tmp2 = new char[length];
                index.index = 0;
                while (index.index < length) {
                    tmp2[index.index] = step[length - index.index - 1];
                    index.index = index.index + 1;
                }
                step = tmp2;
            }
            // Subtracts keys[2] from every char, and values below it wrap modulo 65536.
            if (key2 > 0) {
                flipIndexB = (flipIndexA + 103) % 128;
                int parity = flipIndexB % 2;
                index.index = 0;
                while (index.index < length) {
                    flipIndexA = (flipIndexB + 49) % 128;
                    int innerParity = flipIndexA % 2;
                    step[index.index] = (char) (step[index.index] - keys[2]);
                    index.index = index.index + 1;
                    flipIndexB = (flipIndexA + 87) % 128;
                    int afterParity = flipIndexB % 2;
                }
            }
            // The result comes back through out[0] rather than a return value, matching
            // decodeWithParams.
            out[0] = new String(step);
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Decodes a string by accumulating key-mixed values read backwards from byteData or shortData.
    private static void decodeWithParams(byte seed, int offset, int startIndex, int charOffset, short step, Object[] out) {
        int mod = 2 % 2;
        DecodeState ctx = new DecodeState();
        StringBuilder sb = new StringBuilder();
        // pos is the output length. The value -1 means the real length must be read from a data
        // table instead.
        int pos = offset + (int) (shiftKey ^ 0xa9735e0f481f52acL);
        boolean usingByte = false;
        if (pos == -1) {
            usingByte = true;
        }
        if (usingByte) {
            byte[] tmp = byteData;
            if (tmp != null) {
                byte[] b = byteData;
                int len = b.length;
                byte[] conv = new byte[len];
                for (int item = 0; item < len; item++) {
                    conv[item] = (byte) (b[item] ^ 0xa9735e0f481f52acL);
                }
                tmp = conv;
            }
            if (tmp != null) {
                // Reads one entry at the unmasked indexBase plus startIndex, unmasks it and adds
                // the unmasked shiftKey to get the length. The byte table is used when it is
                // non-null, else the short table.
                pos = (byte) ((byte) (byteData[(int) (indexBase ^ 0xa9735e0f481f52acL) + startIndex] ^ 0xa9735e0f481f52acL)
                    + (int) (shiftKey ^ 0xa9735e0f481f52acL));
            } else {
                pos = (short) ((short) (shortData[(int) (indexBase ^ 0xa9735e0f481f52acL) + startIndex] ^ 0xa9735e0f481f52acL)
                    + (int) (shiftKey ^ 0xa9735e0f481f52acL));
            }
        }
        // A length of zero or less leaves the builder empty, so out[0] receives "".
        if (pos > 0) {
            flipIndexB = (flipIndexA + 107) % 128;
            int parity = flipIndexB % 2;

            long base = indexBase ^ 0xa9735e0f481f52acL;
            // The backward read starts at startIndex plus length minus 2 plus the unmasked
            // indexBase. It moves up one when the length came from a table.
            int start = startIndex + pos - 2 + (int) base;

            boolean shifted = false;
            if (usingByte) {
                flipIndexB = (flipIndexA + 95) % 128;
                int check = flipIndexB % 2;
                shifted = true;
            }
            ctx.position = start + (shifted ? 1 : 0);

            // The first char comes from charOffset plus the unmasked charKey, not from either
            // table.
            ctx.current = (char) (charOffset + (int) (charKey ^ 0xa9735e0f481f52acL));
            sb.append(ctx.current);
            ctx.previous = ctx.current;

            byte[] localBytes = byteData;
            if (localBytes != null) {
                flipIndexA = (flipIndexB + 55) % 128;
                int check = flipIndexA % 2;
                int len = localBytes.length;
                byte[] conv = new byte[len];
                int k = 0;
                while (k < len) {
                    flipIndexB = (flipIndexA + 5) % 128;
                    int t = flipIndexB % 2;
                    if (t == 0) {
                        conv[k] = (byte) (localBytes[k] ^ 0xa9735e0f481f52acL);
                    } else {
                        conv[k] = (byte) (localBytes[k] ^ 0xa9735e0f481f52acL);
                        k++;
                    }
                }
                localBytes = conv;
            }
            // The byte table is chosen whenever byteData is non-null; otherwise entries come from
            // shortData.
            boolean useByte = (localBytes != null);

            ctx.count = 1;
            // Each further char is previous + ((entry + step) XOR seed), with entries read at
            // decreasing positions, for pos chars in total. For example, previous 100, entry 3,
            // step 2 and seed 1 give 5 XOR 1 = 4, so the next char is 104.
            while (ctx.count < pos) {
                if (useByte) {
                    byte byteValue = (byte) (byteData[ctx.position--] ^ 0xa9735e0f481f52acL);
                    ctx.current = (char) (ctx.previous + ((byte) (byteValue + step) ^ seed));
                } else {
                    short shortValue = (short) (shortData[ctx.position--] ^ 0xa9735e0f481f52acL);
                    ctx.current = (char) (ctx.previous + ((short) (shortValue + step) ^ seed));
                }
                sb.append(ctx.current);
                ctx.previous = ctx.current;
                ctx.count = ctx.count + 1;
            }
        }
        // out[0] is always set, so callers can cast it without a null check.
        out[0] = sb.toString();
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Casting to the type parameter lets the compiler treat the throw as unchecked, so checked
        // throwables pass without a throws clause. The return type lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
