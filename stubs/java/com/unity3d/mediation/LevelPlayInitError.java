// Stand-in for Unity LevelPlay (com.unity3d.mediation): LevelPlayInitError (type only).
package com.unity3d.mediation;

public class LevelPlayInitError {
}
