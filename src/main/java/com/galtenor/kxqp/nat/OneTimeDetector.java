package com.galtenor.kxqp.nat;

/**
 * Run once, on DetectionThread's first pass: the protection flag the native code set at its init
 * (non-zero = it found the app tampered with). Without the native library there is no flag, and
 * nothing is found.
 */
final class OneTimeDetector extends Detector {
    OneTimeDetector() {
        setName("检测到运行环境异常!");
    }

    @Override
    public boolean detect() {
        try {
            return NativeHelper.getProtectFlag() != 0;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
