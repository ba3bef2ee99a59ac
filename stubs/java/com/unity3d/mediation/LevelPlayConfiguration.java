// Stand-in for Unity LevelPlay (com.unity3d.mediation): LevelPlayConfiguration (type only).
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
