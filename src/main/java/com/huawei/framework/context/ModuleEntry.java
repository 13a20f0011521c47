package com.huawei.framework.context;

/**
 * Define an Interface for all Module Entries
 *
 */
public interface ModuleEntry {
    /**
     * Entry Method of Module, Start a Module
     */
    void moduleInit();

    /**
     * Entry Method of Module, Destroy a Module
     */
    void moduleDestroy();
}
