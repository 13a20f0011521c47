/*
 * Moves the running process from root to a fixed unprivileged user while keeping a chosen set of
 * Linux capabilities, calling libcap and libc through JNA. dataProcUserGetRight drives the
 * sequence. As root it installs the capabilities in all three sets and turns on keep-capabilities.
 * It then switches group, supplementary groups and user, and finally raises the same capabilities
 * again on the unprivileged process. Each step returns false at the first native failure, and the
 * caller stops there because later steps depend on earlier ones.
 */
package com.huawei.sr.utils;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoRoot
{
    private static final Logger logger = LoggerFactory.getLogger(NoRoot.class);

    // Allow setting capabilities to survive across setuid() syscall; same value as in include/linux/prctl.h.
    private static final int PR_SET_KEEPCAPS = 8;

    /**
     * Capability numbers as used by the Linux kernel and libcap; they go straight into
     * cap_set_flag, so a wrong value grants a different capability.
     */
    private static final int CAP_SETPCAP = 8;
    private static final int CAP_IPC_LOCK = 14;
    private static final int CAP_SYS_RAWIO = 17;
    private static final int CAP_SYS_ADMIN = 21;
    private static final int CAP_SYS_NICE = 23;

    private static final int CAP_SETUID = 7;
    private static final int CAP_SETGID = 6;

    private static final int CAP_IPC_OWNER = 15;

    private static final int CAP_NET_RAW = 13;
    private static final int CAP_NET_ADMIN = 12;
    private static final int CAP_NET_BROADCAST = 11;
    private static final int CAP_NET_BIND_SERVICE = 10;

    private static final int CAP_KILL = 5;

    // Capabilities granted to the data process user
    private static final int[] CAP_LIST = new int[] {
            CAP_NET_BIND_SERVICE, CAP_SETPCAP,
            CAP_NET_RAW, CAP_NET_ADMIN, CAP_IPC_LOCK,
            CAP_SYS_RAWIO, CAP_SYS_ADMIN, CAP_SYS_NICE,
            CAP_SETUID, CAP_SETGID, CAP_IPC_OWNER,CAP_KILL
    };

    // Supplementary groups of the data process user
    private static final int[] GRP_LIST = new int[] { 1105,1101,1102,1103,1104,1100,64200,64600,62700,62900};

    /**
     * JNA binding to libcap, loaded when the interface is first initialized; if the library is
     * missing, Native.load throws UnsatisfiedLinkError at that point. Pointer stands for the
     * opaque cap_t handle, which must be released with cap_free.
     */
    public interface JNACapOption extends Library
    {
        JNACapOption INSTANCE = Native.load("cap", JNACapOption.class);

        Pointer cap_init();

        Pointer cap_get_proc();

        /**
         * Sets or clears, according to val, the given flag (a CapFlag value) for the first ncap
         * entries of caps in the in-memory cap_t only; nothing reaches the process until
         * cap_set_proc. Returns 0 on success.
         */
        int cap_set_flag(Pointer cap_t, int flag, int ncap, int[] caps, int val);

        int cap_set_proc(Pointer cap_t);

        int cap_free(Pointer ptr);
    }

    /**
     * Binding to prctl in libc; used here only with PR_SET_KEEPCAPS.
     */
    public interface JNAPrctrl extends Library
    {
        JNAPrctrl INSTANCE = Native.load("c", JNAPrctrl.class);

        int prctl(int op, long option, long arg2, long arg3, long arg4);
    }

    /**
     * Bindings to setgid and setuid in libc; each returns 0 on success and -1 on failure.
     */
    public interface JNAUnistd extends  Library
    {
        JNAUnistd INSTANCE = Native.load("c", JNAUnistd.class);

        int setgid(int gid);

        int setuid(int uid);
    }

    /**
     * Replaces the process's supplementary group list with the first size entries of list.
     */
    public interface JNAGrp extends Library
    {
        JNAGrp INSTANCE = Native.load("c", JNAGrp.class);

        int setgroups(int size,int[] list);
    }

    /**
     * JNA structure whose field names follow the Linux capability header (version, pid) and data
     * (effective, permitted, inheritable bitmasks) structures.
     */
    public class Cap extends Structure
    {
        public UserCapHeaderStruct userCapHeaderStruct;
        public UserCapDataStruct userCapDataStruct;

        class UserCapHeaderStruct extends Structure
        {
            public int version;

            public int pid;
        }

        class UserCapDataStruct extends Structure
        {
            public int effective;

            public int permitted;

            public int inheritable;
        }
    }

    /**
     * Starts from an empty set from cap_init and marks every entry of capList as permitted,
     * effective and inheritable. It applies that set to the calling process, then turns on
     * PR_SET_KEEPCAPS so the permitted set survives a later setuid away from root. Because the set
     * starts empty, any capability not in capList is dropped from the process.
     */
    public static boolean dataProcUserSetCap(int[] capList)
    {
        Pointer cap_t = JNACapOption.INSTANCE.cap_init();
        int retValue;
        try
        {
            if ((retValue = JNACapOption.INSTANCE
                    .cap_set_flag(cap_t, CapFlag.CAP_PERMITTED, capList.length, capList, CapFlagValue.CAP_SET)) != 0)
            {
                logger.error("cap_set_flag CAP_PERMITTED error,return:{} ", retValue);
                return false;
            }

            if ((retValue = JNACapOption.INSTANCE
                    .cap_set_flag(cap_t, CapFlag.CAP_EFFECTIVE, capList.length, capList, CapFlagValue.CAP_SET)) != 0)
            {
                logger.error("cap_set_flag CAP_EFFECTIVE error,return:{} ", retValue);
                return false;
            }

            if ((retValue = JNACapOption.INSTANCE
                    .cap_set_flag(cap_t, CapFlag.CAP_INHERITABLE, capList.length, capList, CapFlagValue.CAP_SET)) != 0)
            {
                logger.error("cap_set_flag CAP_INHERITABLE error,return:{} ", retValue);
                return false;
            }

            // The kernel accepts the new set only if it fits within the current permitted set,
            // which holds while the process is still root.
            if ((retValue = JNACapOption.INSTANCE.cap_set_proc(cap_t)) != 0)
            {
                logger.error("cap_set_proc error,return:{} ", retValue);
                return false;
            }

            // Keep-capabilities must be on before setuid; without it the kernel clears the
            // permitted set when the process leaves uid 0, and generalUserGetCap would have
            // nothing to raise.
            if ((retValue = JNAPrctrl.INSTANCE.prctl(PR_SET_KEEPCAPS, 1, 0, 0, 0)) != 0)
            {
                logger.error("cap_free error,return:{} ", retValue);
                return false;
            }

        }
        finally
        {
            // Runs on every path, including the early false returns, so the native cap_t is
            // released; a failure here is only logged and does not change the result.
            if ((retValue = JNACapOption.INSTANCE.cap_free(cap_t)) != 0)
            {
                logger.error("cap_set_proc error,return:{} ", retValue);
            }
        }
        return true;
    }

    /**
     * Changes group, supplementary groups and finally user, stopping at the first nonzero return.
     * The group calls come first because once setuid leaves root the effective capability set is
     * cleared, and setgid and setgroups would no longer be permitted. A null supplementGroup
     * throws NullPointerException.
     */
    public static boolean curProcChangeUser(int uid,int gid,int[] supplementGroup)
    {
        int retValue;

        if ((retValue = JNAUnistd.INSTANCE.setgid(gid)) != 0)
        {
            logger.error("set gid faile,code {}",retValue);
            return false;
        }

        // An empty array clears all supplementary groups.
        if ((retValue = JNAGrp.INSTANCE.setgroups(supplementGroup.length,supplementGroup)) != 0)
        {
            logger.error("set uid faile,code {}",retValue);
            return false;
        }

        if ((retValue = JNAUnistd.INSTANCE.setuid(uid)) != 0)
        {
            logger.error("set uid faile,code {}",retValue);
            return false;
        }
        return true;
    }

    /**
     * Same sequence as dataProcUserSetCap, but it starts from the process's current capabilities
     * via cap_get_proc instead of an empty set. It is meant to run after setuid: keep-capabilities
     * preserved the permitted set but the effective set was cleared, so marking capList effective
     * again restores them. Raising succeeds only for capabilities still in the permitted set.
     */
    public static boolean generalUserGetCap(int[] capList)
    {
        Pointer cap_t = JNACapOption.INSTANCE.cap_get_proc();
        int retValue;
        try
        {
            if ((retValue = JNACapOption.INSTANCE
                    .cap_set_flag(cap_t, CapFlag.CAP_PERMITTED, capList.length, capList, CapFlagValue.CAP_SET)) != 0)
            {
                logger.error("cap_set_flag CAP_PERMITTED error,return:{} ", retValue);
                return false;
            }

            if ((retValue = JNACapOption.INSTANCE
                    .cap_set_flag(cap_t, CapFlag.CAP_EFFECTIVE, capList.length, capList, CapFlagValue.CAP_SET)) != 0)
            {
                logger.error("cap_set_flag CAP_EFFECTIVE error,return:{} ", retValue);
                return false;
            }

            if ((retValue = JNACapOption.INSTANCE
                    .cap_set_flag(cap_t, CapFlag.CAP_INHERITABLE, capList.length, capList, CapFlagValue.CAP_SET)) != 0)
            {
                logger.error("cap_set_flag CAP_INHERITABLE error,return:{} ", retValue);
                return false;
            }

            if ((retValue = JNACapOption.INSTANCE.cap_set_proc(cap_t)) != 0)
            {
                logger.error("cap_set_proc error,return:{} ", retValue);
                return false;
            }

            if ((retValue = JNAPrctrl.INSTANCE.prctl(PR_SET_KEEPCAPS, 1, 0, 0, 0)) != 0)
            {
                logger.error("cap_free error,return:{} ", retValue);
                return false;
            }

        }
        finally
        {
            // Releases the cap_t returned by cap_get_proc on every exit path.
            if ((retValue = JNACapOption.INSTANCE.cap_free(cap_t)) != 0)
            {
                logger.error("cap_set_proc error,return:{} ", retValue);
            }
        }
        return true;
    }

    /**
     * Runs the three steps in the only order that works: capabilities and keep-capabilities as
     * root, then the switch to uid and gid 64200 with GRP_LIST, then raising CAP_LIST. No step is
     * undone on failure, so after a false return the process may already have reduced capabilities
     * while still being root.
     */
    public static boolean dataProcUserGetRight()
    {
        if (!dataProcUserSetCap(CAP_LIST))
        {
            logger.error("dataProcUserSetCap failed");
            return false;
        }

        if (!curProcChangeUser(64200,64200,GRP_LIST))
        {
            logger.error("curProcChangeUser failed");
            return false;
        }

        if (!generalUserGetCap(CAP_LIST))
        {
            logger.error("generalUserGetCap failed");
            return false;
        }

        return true;
    }

    /**
     * Non-root mode is signalled only by the existence of this file; its contents are not read.
     */
    public static boolean isSupportNoneRoot()
    {
        return new File("/OSM/conf/unroot_flag").exists();
    }

    public interface CapFlagValue
    {
        int CAP_CLEAR = 0;
        int CAP_SET = 1;
    }

    public interface CapFlag
    {
        /**
         * Effective capability flag.
         */
        int CAP_EFFECTIVE = 0;

        /**
         * Permitted capability flag.
         */
        int CAP_PERMITTED = 1;

        /**
         * Inheritable capability flag.
         */
        int CAP_INHERITABLE = 2;
    }
}
