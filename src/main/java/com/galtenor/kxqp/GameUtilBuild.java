package com.galtenor.kxqp;

/**
 * The platform type this build runs as. The first-start screen keeps it in "hello"/plat_type and
 * resets its saved first-run state when a build of another type replaces this one.
 */
public final class GameUtilBuild {
    private static final int PLATFORM_TYPE = 1;
    private static final GameUtilBuild INSTANCE = new GameUtilBuild();

    private GameUtilBuild() {
    }

    public static GameUtilBuild getIntance() {
        return INSTANCE;
    }

    public static int getPlatformType() {
        return PLATFORM_TYPE;
    }
}
