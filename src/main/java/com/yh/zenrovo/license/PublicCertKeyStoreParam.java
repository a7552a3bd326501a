/*
 * Supplies keystore settings to the license library: the alias and passwords come from the
 * constructor, but getStream ignores the given resource name and always opens publicCerts.keystore
 * from the class path.
 */
package com.yh.zenrovo.license;

import de.schlichtherle.license.AbstractKeyStoreParam;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.ClassPathResource;

/**
 * 自定义获取公钥证书的KeyStoreParam实现类，设置证书来源、证书别名、访问证书的口令等
 * 也可使用de.schlichtherle.license.DefaultKeyStoreParam类
 */
public class PublicCertKeyStoreParam extends AbstractKeyStoreParam {

    private String resourceName;

    private String alias;

    private String storePassword;

    private String keyPassword;

    public PublicCertKeyStoreParam(Class clazz, String resource, String alias, String storePassword, String keyPassword) {
        super(clazz, resource);
        this.resourceName = resource;
        this.alias = alias;
        this.storePassword = storePassword;
        this.keyPassword = keyPassword;
    }

    @Override
    public String getAlias() {
        return this.alias;
    }

    @Override
    public String getStorePwd() {
        return this.storePassword;
    }

    @Override
    public String getKeyPwd() {
        return this.keyPassword;
    }

    @Override
    public InputStream getStream() throws IOException {
        // Each call opens a new stream, and a missing keystore resource throws
        // FileNotFoundException.
        return new ClassPathResource("publicCerts.keystore").getInputStream();
    }

}
