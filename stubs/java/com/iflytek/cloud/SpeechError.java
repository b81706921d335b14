// Stand-in for iFlytek's speech recognition error.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
