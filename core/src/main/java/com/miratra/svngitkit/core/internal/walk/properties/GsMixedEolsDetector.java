/*
 * Feeds raw bytes through a small state machine that records which line-ending kinds occur: bare
 * CR, bare LF and CR followed by LF. It then reports whether any occur, whether kinds are mixed,
 * and which single kind applies. Bytes may arrive over any number of detectMixedEols calls. The
 * first query (hasEols, hasMixedEols, getEol or an is...Present method) sends an end-of-input
 * token that finishes the machine. After that point, feeding more bytes reaches the FINISHED
 * branch, which calls GsAssert.fail, so every query must come after the last chunk.
 */
package com.miratra.svngitkit.core.internal.walk.properties;

import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.eol.GsEolAttributeValue;

public class GsMixedEolsDetector  {

    /**
     * Holds the three flags and the current state; it is shared by every feed and query on this
     * detector.
     */
    private final Dfa dfa;

    public GsMixedEolsDetector() {
        dfa = new Dfa();
    }

    public boolean hasEols() {
        return isCrPresent() || isLfPresent() || isCrlfPresent();
    }

    /**
     * Mixed means any two of the three kinds were seen; for example "a\r\nb\nc" sets both CRLF and
     * LF, so this returns true.
     */
    public boolean hasMixedEols() {
        return (isCrPresent() && isLfPresent())
                || (isCrlfPresent() && isLfPresent())
                || (isCrlfPresent() && isCrPresent());
    }

    /**
     * Callers must first make sure there is exactly one kind of line ending, as the two assertions
     * require.
     */
    public GsEolAttributeValue getEol() {
        GsAssert.assertTrue(hasEols());
        GsAssert.assertTrue(!hasMixedEols());

        if (isLfPresent()) {
            return GsEolAttributeValue.LF;
        } else if (isCrlfPresent()) {
            return GsEolAttributeValue.CRLF;
        } else {
            return GsEolAttributeValue.UNSET;
        }
    }

    public boolean isLfPresent() {
        finishIfNot();
        return dfa.isLfPresent();
    }

    public boolean isCrPresent() {
        finishIfNot();
        return dfa.isCrPresent();
    }

    public boolean isCrlfPresent() {
        finishIfNot();
        return dfa.isCrlfPresent();
    }

    /**
     * Processes bytes off through off+len-1 in order; a CR at the end of one chunk stays pending
     * until the next chunk or finish decides whether it was part of CRLF.
     */
    public void detectMixedEols(byte[] bytes, int off, int len) {
        for (int i = off; i < off + len; i++) {
            dfa.processNext(bytes[i]);
        }
    }

    /**
     * Finishing is done once, on the first query, so that a pending CR is counted before any flag
     * is read; later queries find the machine already finished.
     */
    private void finishIfNot() {
        if (!isFinished()) {
            finish();
        }
    }

    private boolean isFinished() {
        return dfa.isFinished();
    }

    private void finish() {
        dfa.finish();
    }

    private enum Token {SYMBOL, CR, LF, EOF}

    private enum DfaState {MAIN, RECEIVED_CR, FINISHED}

    /**
     * A CR cannot be classified until the next token is known, so RECEIVED_CR holds it for one
     * step; MAIN records LF directly, and FINISHED accepts nothing further.
     */
    private static class Dfa {

        private DfaState state;
        private boolean isLfPresent;
        private boolean isCrPresent;
        private boolean isCrlfPresent;

        public Dfa() {
            state = DfaState.MAIN;
            isLfPresent = false;
            isCrPresent = false;
            isCrlfPresent = false;
        }

        public boolean isLfPresent() {
            return isLfPresent;
        }

        public boolean isCrPresent() {
            return isCrPresent;
        }

        public boolean isCrlfPresent() {
            return isCrlfPresent;
        }

        public void processNext(byte b) {
            Token token = getToken(b);
            processToken(token);
        }

        /**
         * Sends EOF so that a trailing CR is still counted; the assertion confirms that both MAIN
         * and RECEIVED_CR move to FINISHED on EOF.
         */
        public void finish() {
            Token token = Token.EOF;
            processToken(token);

            GsAssert.assertTrue(isFinished());
        }

        public boolean isFinished() {
            return state == DfaState.FINISHED;
        }

        /**
         * Only the two exact byte values map to CR and LF; every other byte, including negative
         * ones, is a plain symbol.
         */
        private Token getToken(byte b) {
            switch (b) {
                case 0x0A: // LF
                    return Token.LF;
                case 0x0D: // CR
                    return Token.CR;
                default:
                    return Token.SYMBOL;
            }
        }

        private void processToken(Token token) {
            switch (state) {
                case MAIN:
                    processTokenForMainState(token);
                    break;
                case RECEIVED_CR:
                    processTokenForReceivedCrState(token);
                    break;
                case FINISHED:
                    GsAssert.fail("Eols detection is already finished, can't process new symbols");
                    break;
                default:
                    break;
            }
        }

        private void processTokenForMainState(Token token) {
            switch (token) {
                case EOF:
                    state = DfaState.FINISHED;
                    break;
                case LF:
                    isLfPresent = true;
                    break;
                case CR:
                    state = DfaState.RECEIVED_CR;
                    break;
                default:
                    break;
            }
        }

        /**
         * Trace for "\r\r\n": the first CR enters this state, the second CR marks a bare CR and
         * stays here, and the LF marks CRLF, so the result counts as mixed.
         */
        private void processTokenForReceivedCrState(Token token) {
            switch (token) {
                case SYMBOL:
                    isCrPresent = true;
                    state = DfaState.MAIN;
                    break;
                case EOF:
                    // Without this step, input ending in "abc\r" would report no line endings at
                    // all.
                    isCrPresent = true;
                    state = DfaState.FINISHED;
                    break;
                case LF:
                    isCrlfPresent = true;
                    state = DfaState.MAIN;
                    break;
                case CR:
                    isCrPresent = true;
                    break;
                default:
                    break;
            }
        }
    }
}
