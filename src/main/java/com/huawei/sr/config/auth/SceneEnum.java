/*
 * Maps five scenes to fixed integer codes 1 to 5 and back again.
 */
package com.huawei.sr.config.auth;

public enum SceneEnum
{
    SCENE_DM(1), SCENE_SYSREPORTER(2), SCENE_SNMP(3), SCENE_REPLICATION(4), SCENE_SVP(5);
    private int value;

    private SceneEnum(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    /**
     * Linear search over values(); an unknown code returns null rather than throwing, e.g.
     * valueOf(6) gives null, so callers must check.
     */
    public static SceneEnum valueOf(int value)
    {
        SceneEnum[] array = SceneEnum.values();
        for (SceneEnum t : array)
        {
            if (t.value == value)
            {
                return t;
            }
        }
        return null;
    }
}
