// Replaces the storage array's SDK: sshd IO factory for the inner network (hands on to sshd's default).
package com.huawei.thirdpart.ism.connection.socks.factory;

import org.apache.sshd.common.io.DefaultIoServiceFactoryFactory;

/**
 * No separate inner network here, so sshd's default IO services are used.
 */
public class VrfIoServiceFactoryFactory extends DefaultIoServiceFactoryFactory {
    public VrfIoServiceFactoryFactory() {
        super();
    }
}
