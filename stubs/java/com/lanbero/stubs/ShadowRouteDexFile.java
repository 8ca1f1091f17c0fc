package com.lanbero.stubs;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 替身：JVM上没有dex文件，ARouter扫描dex找路由类时由它列出编译出的路由类（robolectric.properties中注册）。
 */
@Implements(DexFile.class)
public class ShadowRouteDexFile extends ShadowDexFile {
    private static final String ROUTES = "com.alibaba.android.arouter.routes";

    @Implementation
    protected void __constructor__(String fileName) {
    }

    /**
     * The real DexFile lists the classes of the dex file it opened, but this stub ignores that
     * file and lists the route classes found on the classpath.
     */
    @Implementation
    protected Enumeration<String> entries() throws Exception {
        List<String> names = new ArrayList<>();
        Enumeration<URL> dirs = getClass().getClassLoader().getResources(ROUTES.replace('.', '/'));
        while (dirs.hasMoreElements()) {
            File[] files = new File(dirs.nextElement().toURI()).listFiles((dir, name) -> name.endsWith(".class"));
            for (File file : files) {
                names.add(ROUTES + "." + file.getName().replace(".class", ""));
            }
        }
        return Collections.enumeration(names);
    }

    @Implementation
    protected void close() {
    }
}
