package com.tallania;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/** Starts libGDX's headless backend once, with a GL that accepts every call, so art can load in tests. */
public final class Headless {
    private static HeadlessApplication app;

    public static synchronized void start() {
        // The static field and synchronized keep a second call, or a second test thread, from
        // starting another backend.
        if (app != null) return;
        app = new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            // Writing 1 into any non-empty IntBuffer argument makes every query that reports
            // through a buffer read 1; int returns get 1, boolean true, float 0, String empty, all
            // others null.
            if (args != null) for (Object a : args) if (a instanceof IntBuffer b && b.remaining() > 0) b.put(b.position(), 1);
            Class<?> r = method.getReturnType();
            return r == int.class ? 1 : r == boolean.class ? true : r == float.class ? 0f : r == String.class ? "" : null;
        });
    }

    private Headless() {}
}
