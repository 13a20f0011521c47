/*
 * Checked exception carrying a message, so callers must catch or declare it.
 */
package com.huawei.sr.exception;

public class ModuleLoadFailedException extends Exception{

    public ModuleLoadFailedException(String msg){
        super(msg);
    }
}
