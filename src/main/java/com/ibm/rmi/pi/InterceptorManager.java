/*
 * Keeps one ORB's client and server request interceptors in copy-on-write lists, so readers can
 * walk them while others add. The two have-checks tell whether a list is non-empty, letting
 * callers skip interceptor work when it is.
 */
package com.ibm.rmi.pi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The request interceptors of one ORB.
 */
public class InterceptorManager
{
    final List<ClientRequestInterceptor> clientInterceptors = new CopyOnWriteArrayList<>();

    final List<ServerRequestInterceptor> serverInterceptors = new CopyOnWriteArrayList<>();

    /**
     * Adds a client or server request interceptor (or one that is both).
     */
    public void add(Interceptor interceptor)
    {
        if (interceptor instanceof ClientRequestInterceptor)
        {
            clientInterceptors.add((ClientRequestInterceptor) interceptor);
        }
        // Not an else: an interceptor of both kinds goes into both lists.
        if (interceptor instanceof ServerRequestInterceptor)
        {
            serverInterceptors.add((ServerRequestInterceptor) interceptor);
        }
    }

    public boolean haveLocalClientInterceptors()
    {
        return !clientInterceptors.isEmpty();
    }

    public boolean haveLocalServerInterceptors()
    {
        return !serverInterceptors.isEmpty();
    }
}
