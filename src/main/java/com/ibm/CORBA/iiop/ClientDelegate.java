/*
 * Lets a CORBA client reference call a servant in the same ORB directly, and falls back to the
 * inherited remote path when it cannot. setOrb either keeps a headless IOR for building callback
 * IORs or unmarshals the IOR, and setServant or lookupServant attach a ServantObjectImpl holding
 * the servant's tie and target. A local call starts with servant_preinvoke, which raises the
 * request counter, runs local interceptors, may wrap the servant in a dynamic proxy and publishes
 * the ServantObject in the ORB. Every non-null result must be passed to servant_postinvoke, which
 * restores the ORB slot, lowers the counter and runs response interceptors. Proxy calls reach
 * invoke0, which invokes the servant by reflection under its own protection domain and copies
 * values across class loaders when the types differ.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.map.Cache;
import com.ibm.jtc.orb.map.CacheFactories;
import com.ibm.jtc.orb.map.ConcurrentCache;
import com.ibm.jtc.orb.map.MapFactories;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.ProxyStub;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.pi.LocalRequest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.ReflectPermission;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.Streamable;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Extends rmi ClientDelegate to support proxyServant invocation.
 */
public class ClientDelegate extends com.ibm.rmi.corba.ClientDelegate implements java.lang.reflect.InvocationHandler
{
    /**
     * Class name passed as the source to every Trc call.
     */
    private static final String CLASS = ClientDelegate.class.getName();

    /**
     * The servant currently bound in this process, or null when none is bound or after unexport.
     * Its tie, servant and request counter drive every local call.
     */
    private ServantObjectImpl localServant;

    /**
     * Updated only when setServant receives a ServerDelegate. While it is non-null,
     * getLocalServant calls doPreinvoke and returnLocalServant calls doPostinvoke around each
     * local call.
     */
    private ServerDelegate serverDelegate;

    /**
     * Set by unexport and cleared when setServant receives a non-null servant. While it is true,
     * is_local asks the registry again on each call.
     */
    private boolean disconnected;

    /**
     * Taken from the ORB in setOrb. lookupServant uses it to map an object key to the server
     * subcontract that exported the object.
     */
    private SubcontractRegistry registry;

    // Using a class member to avoid allocating a new object
    // on each invocation
    private final ProxyServantHandler proxyServantHandler = new ProxyServantHandler();
    
    
    /**
     * Set only for callback references. getCallbackIOR reuses its type id and object key with a
     * new host and port.
     */
    private IOR headlessIOR = null;

    /**
     * True when the IOR given to setOrb reported itself as headless.
     */
    private boolean clientCallback = false;

    // initial capacity and concurrency level of proxyCache
    private final int INIT_CAPACITY = 4;
    /**
     * Both values are passed straight to the cache factory when proxyCache is built.
     */
    private final int CONCURRENCY_LEVEL = 4;    
    
    // holds the ConcurrentCache of interface CLasses -> proxy objects implementing those interface classes 
    // soft references are held on the proxy object. 
    private ConcurrentCache proxyCache =
                                     CacheFactories.CONCURRENT_SOFT.create(MapFactories.CONCURRENT_WEAK, INIT_CAPACITY, CONCURRENCY_LEVEL);

    /**
     * Holds only suppressAccessChecks. Through reflectionCtxt it limits the privileged
     * setAccessible and getMethod steps in invoke0.
     */
    private final static PermissionCollection reflectPerms = new java.security.Permissions();

    /**
     * Holds only getProtectionDomain, the one permission needed to read the servant class's
     * domain.
     */
    private final static PermissionCollection domainPerms = new java.security.Permissions();

    /**
     * A domain with no code source whose rights are exactly domainPerms.
     */
    private final static ProtectionDomain servantProtectionDomain;

    /**
     * invoke0 uses this context when it reads the servant's ProtectionDomain, so that privileged
     * step can do nothing beyond getProtectionDomain.
     */
    private final static AccessControlContext domainCtxt;

    /**
     * A domain with no code source whose rights are exactly reflectPerms.
     */
    private final static ProtectionDomain reflectProtectionDomain;

    
    /**
     * invoke0 copies this into a local of the same name only when a SecurityManager is present;
     * otherwise the local stays null.
     */
    private final static AccessControlContext reflectionCtxt;

    static {
        // needs getProtectionDomain Runtime perm to obtain servant protection domain
        domainPerms.add(new RuntimePermission("getProtectionDomain"));
        // The permission must be added before this line, because the ProtectionDomain constructor
        // marks a non-null collection read-only.
        servantProtectionDomain = new ProtectionDomain(null, domainPerms);
        // Code run through doPrivileged with this context gets no more than the single domain's
        // permissions, whatever the caller holds.
        domainCtxt = new AccessControlContext(
                                              new ProtectionDomain[] { servantProtectionDomain });

        // As with domainPerms, the permission is added before the collection goes into a
        // ProtectionDomain and becomes read-only.
        reflectPerms.add(new ReflectPermission("suppressAccessChecks"));
        reflectProtectionDomain = new ProtectionDomain(null, reflectPerms);
        // Mirrors domainCtxt but grants only suppressAccessChecks.
        reflectionCtxt = new AccessControlContext(
                                                  new ProtectionDomain[] { reflectProtectionDomain });
    }

    /**
     * This variant of setOrb allows the ClientSubcontract to pass up the information that the
     * request should set up for a call back. In that case the ClientDelegate does not unmarshal
     * the IOR it is passed but keeps it as the headless IOR.
     */
    public void setOrb(com.ibm.rmi.corba.ORB o, com.ibm.rmi.IOR ior)
    {
        // The headless flag decides the branch below and is kept for isClientCallback.
        clientCallback = ior.isHeadless();
        
        // A headless IOR is stored apart and not unmarshalled, so it serves only as a template for
        // getCallbackIOR.
        if(clientCallback)
            setHeadlessIOR(ior);
        else
            unmarshal(ior);        
        
        // The cast overload sets the ORB and fills registry only while it is still null. The next
        // line then sets registry from the ORB passed in here in every case.
        setOrb((ORB) o);
        registry = o.getSubcontractRegistry();
    }

    /**
     * This variant of setOrb sets the orb and the connected servant within the same request.
     */
    public void setOrb(com.ibm.rmi.corba.ORB oIn, com.ibm.rmi.IOR ior, Object impl,
                       ServerSubcontract sd)
    {
        // The ORB must be in place first, because setServant builds the ServantObjectImpl with
        // orb.
        setOrb(oIn, ior);
        setServant(impl, sd);
    }

    /**
     * Synchronized with the counter methods, so the pending count read here cannot change in the
     * meantime. When requests are still running, the tie keeps this delegate; the last
     * decrementRequestCounter detaches it, because servantDisconnected then sees disconnected set.
     */
    public final synchronized void unexport()
    {
        if (Trc.enabled(1))
        {
            Trc.begin(Trc.FINEST, CLASS, "unexport:284");
        }
        // if no pending requests, reset the delegate
        if (localServant != null && localServant.requestCount() == 0)
            ((ObjectImpl) localServant.tie)._set_delegate(
                                                                    orb.getDisconnectedDelegate());

        // Both fields are set after the count check, which needs localServant. Once they are set,
        // every later local call re-queries the registry through is_local.
        disconnected = true;
        localServant = null;
        if (Trc.enabled(1))
        {
            Trc.complete(Trc.FINEST, CLASS, "unexport:301");
        }
    }

    public boolean isClientCallback()
    {
        return clientCallback;
    }

    /**
     * Returns null unless a headless IOR was stored. Example: for host "h" and port 900, the
     * result carries the headless IOR's type id and object key but points at h:900.
     */
    public IOR getCallbackIOR(String host, int port)
    {
        IOR result = null;
        if (Trc.enabled(1))
        {
            Trc.begin1(Trc.FINEST, "host=" + host + " port=" + port, CLASS, "getCallbackIOR:338");
        }
        if (headlessIOR != null)
        {
            result = new com.ibm.rmi.IOR(orb,
                                          headlessIOR.getTypeId(),
                                          host,
                                          port,
                                          headlessIOR.getProfile().getObjectKeyObject());
        }
        if (Trc.enabled(1))
        {
            Trc.complete(Trc.FINEST, result == null
                                        ? null
                                        : result.stringify(), CLASS, "getCallbackIOR:345");
        }
        return result;
    }

    /**
     * An IOR held from an earlier unmarshal is passed over by calling unmarshal(null) before the
     * headless IOR is stored. getCallbackIOR reads only headlessIOR.
     */
    public void setHeadlessIOR(IOR ior)
    {
        // ensure this IOR is set as in headless set up
        if (this.marshal() != null)
        {
            this.unmarshal(null);
        }
        this.headlessIOR = ior;
    }

    /**
     * Optimization for local calls.
     */
    public final org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        if (Trc.enabled(1))
        {
            Trc.begin1(Trc.FINEST, self == null
                                      ? null
                                      : self.getClass(), CLASS, "get_interface_def:380");
        }
        // When the servant is local, its interface is asked directly through the special-method
        // helper, and no request is sent.
        if (is_local(self))
        {
            ServantObject so = (ServantObject) servant_preinvoke(self, "_interface", Object.class);
            // A null ServantObject means preinvoke declined: runLocal refused, no usable servant
            // was bound, or a ForwardRequest redirected the call. The remote path handles it
            // instead.
            if (so == null)
            {
                if (Trc.enabled(1))
                {
                    Trc.complete(Trc.FINEST, CLASS, "get_interface_def:389");
                }
                return super.get_interface_def(self);
            }
            try
            {
                GetInterface sm = (GetInterface) SpecialMethod.GETINTERFACE;
                if (Trc.enabled(1))
                {
                    Trc.complete(Trc.FINEST, CLASS, "get_interface_def:396");
                }
                // The tie, not the target, answers _interface. The finally block calls postinvoke
                // after execute has produced its value.
                return sm.execute(so.tie);
            }
            finally
            {
                // Pairs with the successful preinvoke above, so the request counter and the ORB's
                // proxy slot are restored even if execute throws.
                servant_postinvoke(self, so);
            }
        }

        return super.get_interface_def(self);
    }

    // optimization for local calls.
    public final boolean is_a(org.omg.CORBA.Object self, String repositoryId)
    {
        if (Trc.enabled(1))
        {
            Trc.begin2(Trc.FINER, repositoryId, self == null
                                                   ? null
                                                   : self.getClass(), CLASS, "is_a:423");
        }
        // The repository-id check runs first and needs no servant, so a match returns without
        // raising any counter.
        if (is_a_byRepid(self, repositoryId))
        {
            if (Trc.enabled(1))
            {
                Trc.complete(Trc.FINER, "true", CLASS, "is_a:429");
            }
            return true;
        }
        if (is_local(self))
        {
            ServantObject servantObject = (ServantObject) servant_preinvoke(self, "_is_a", Object.class);
            if (servantObject == null)
            {
                // preinvoke declined, so the server answers the question as it would for a remote
                // reference.
                boolean b = is_a_byServer(self, repositoryId);
                if (Trc.enabled(1))
                {
                    Trc.complete(Trc.FINER, "" + b, CLASS, "is_a:441");
                }
                return b;
            }
            try
            {
                IsA im = (IsA) SpecialMethod.ISA;
                // The local tie answers the type question; the finally block then releases the
                // ServantObject.
                boolean b = im.execute(servantObject.tie, repositoryId);
                if (Trc.enabled(1))
                {
                    Trc.complete(Trc.FINER, "" + b, CLASS, "is_a:448");
                }
                return b;
            }
            finally
            {
                servant_postinvoke(self, servantObject);
            }
        }
        boolean b = is_a_byServer(self, repositoryId);
        if (Trc.enabled(1))
        {
            Trc.complete(Trc.FINER, "" + b, CLASS, "is_a:460");
        }
        return b;
    }

    public final boolean non_existent(org.omg.CORBA.Object self)
    {
        if (Trc.enabled(1))
        {
            Trc.begin1(Trc.FINEST, self == null
                                      ? null
                                      : self.getClass(), CLASS, "non_existent:477");
        }
        // For a local reference, OBJECT_NOT_EXIST and OBJ_ADAPTER raised while dispatching are
        // turned into true. The catch also covers the inherited non_existent in the null branch.
        if (is_local(self))
        {
            ServantObject so = null;
            try
            {
                so = (ServantObject) servant_preinvoke(self, "_non_existent", Object.class);
                if (so == null)
                {
                    // preinvoke declined, so the inherited implementation decides.
                    boolean b = super.non_existent(self);
                    if (Trc.enabled(1))
                    {
                        Trc.complete(Trc.FINEST, "" + b, CLASS, "non_existent:489");
                    }
                    return b;
                }
                try
                {
                    NonExistent sm = (NonExistent) SpecialMethod.NONEXISTENT;
                    boolean b = sm.execute(so.tie);
                    if (Trc.enabled(1))
                    {
                        Trc.complete(Trc.FINEST, "" + b, CLASS, "non_existent:496");
                    }
                    return b;
                }
                finally
                {
                    servant_postinvoke(self, so);
                }
            }
            catch (SystemException e)
            {
                // A servant whose adapter or object is gone is reported as not existing rather
                // than as an error.
                if (e instanceof org.omg.CORBA.OBJECT_NOT_EXIST)
                {
                    if (Trc.enabled(1))
                    {
                        Trc.warn(e.toString(), CLASS, "non_existent:506");
                    }
                    return true;
                }
                if (e instanceof org.omg.CORBA.OBJ_ADAPTER)
                {
                    if (Trc.enabled(1))
                    {
                        Trc.warn(e.toString(), CLASS, "non_existent:511");
                    }
                    return true;
                }
                // Any other system exception is recorded for diagnostics and passed on unchanged.
                Trc.ffdc(e, CLASS, "non_existent:516");
                throw e;
            }
        }

        return super.non_existent(self);
    }

    /**
     * Synchronized with setServant's callers and the counter methods. While disconnected, the
     * registry is asked again with the current IOR, so a servant re-exported in this ORB becomes
     * local again.
     */
    public synchronized boolean is_local(org.omg.CORBA.Object self)
    {
        if (Trc.enabled(1))
        {
            Trc.begin1(Trc.FINER, self == null
                                     ? null
                                     : self.getClass(), CLASS, "is_local:546");
        }
        if (true == disconnected)
        {
            lookupServant(ior);
        }

        // True only when a servant is bound and setServant cleared the disconnected flag. A
        // registry hit whose getServant returns null leaves localServant null, so the result is
        // false.
        boolean result = localServant != null && false == disconnected;
        if (Trc.enabled(1))
        {
            Trc.complete(Trc.FINER, result + "", CLASS, "is_local:552");
        }
        return result;
    }

    /**
     * needed by tie extensions in this package
     */
    public final synchronized int incrementRequestCounter()
    {
        // -1 means no usable local servant. getServantObject reads any negative value as "go
        // remote", so no counter has to be undone.
        if (false == disconnected && localServant != null)
        {
            return localServant.incrementRequestCounter();
        }
        else
        {
            return -1;
        }
    }

    /**
     * needed by tie extensions in this package
     */
    public final synchronized void decrementRequestCounter(ServantObjectImpl local)
    {
        // The argument is the servant captured when the request started, which may no longer be
        // the bound one. When its count reaches zero and it is no longer current, its tie gets the
        // ORB's disconnected delegate.
        if (local.decrementRequestCounter() == 0 && servantDisconnected(local))
        {
            // unregister the delegate from the tie
            if (local.tie != null)
            {
                ((ObjectImpl) local.tie)._set_delegate(orb.getDisconnectedDelegate());
            }
        }

    }

    /**
     * Servants are compared by the identity of their target objects. Example: a request on A
     * finishes after setServant bound B, so A.servant != B.servant gives true and A's tie is
     * detached.
     */
    private boolean servantDisconnected(ServantObjectImpl servant)
    {
        return disconnected || localServant == null || servant == null
               || servant.servant != localServant.servant;
    }

    // looks for a local servant object started up from another
    // context
    private void lookupServant(IOR ior)
    {
        // The object key in the IOR's profile is what the registry indexes server subcontracts by.
        ObjectKey key = ior.getProfile().getObjectKeyObject();
        // ask the SubcontractRegistry for a server subcontract which initiated
        // this object
        ServerSubcontract ssc = registry.getServerSubcontract(key);
        // With no subcontract for the key, the current binding and the disconnected flag stay as
        // they were.
        if (ssc != null)
        {
            setServant(ssc.getServant(key), ssc);
        }
    }

    // can be called by tie stubs to find out whether the invocation is running
    // locally
    /**
     * Optimization for local calls.
     */
    public org.omg.CORBA.portable.ServantObject servant_preinvoke(org.omg.CORBA.Object self,
                                                            String opName,
                                                            Class expectedType)
    {
        if (Trc.enabled(1))
        {
            Trc.begin2(Trc.FINER, opName, expectedType, CLASS, "servant_preinvoke:651");
        }
        // runLocal is a protected hook that returns true here. Overriding it sends every call down
        // the remote path.
        if (!runLocal(self, opName))
        {
            if (Trc.enabled(1))
            {
                Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:658");
            }
            return null;
        }

        // JTC2:TODO: create ServantObject lightweight object to avoid side
        // effects in local runs
        // getServantObject increases requestCounter.
        ServantObject result = getServantObject();
        // No servant, or the delegate is disconnected. The counter was not raised, so nothing
        // needs releasing.
        if (result == null)
        {
            if (Trc.enabled(1))
            {
                Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:669");
            }
            return null;
        }
        // The outer call's ServantObject is saved so that postinvoke can put it back after nested
        // local calls.
        result.previousProxy = orb.getProxyServantInvoke();
        LocalRequest lr = null;

        // check if there are any portable interceptors
        com.ibm.rmi.pi.InterceptorManager im = orb.getInterceptorManager();

        // A LocalRequest is built only when local interceptors are registered, so plain local
        // calls carry none.
        if (im.haveLocalClientInterceptors() || im.haveLocalServerInterceptors())
        {
            // Server interceptors or Client interceptors exist
            // Create a new LocalRequest object.
            lr = new com.ibm.rmi.pi.LocalRequest((ORB) orb,
                                                 marshal(),
                                                 opName,
                                                 this,
                                                 self);
            result.localRequest = lr;
        }

        try
        {
            if (lr != null)
            {
                // send_request IC is invoked
                lr.runSendRequestInterceptors();
            }

            // do local invocation if possible
            Object servant = getLocalServant(result, opName);
            // Until the proxy check below, the ServantObject exposes the real target and is marked
            // as not proxied.
            result.servant = servant;
            result.byProxy = false;

            // check if we need to put a proxy in between
            Class actualClass = servant.getClass();
            // A proxy is used for a type mismatch or, when no ProxyStub is involved, whenever a
            // SecurityManager is present.
            if (needProxyServant(self, actualClass, expectedType))
            {
                servant = createProxyServant(self, expectedType);
                // Computed before the proxy result is tested, because it decides both the flag
                // stored for invoke0 and the early failure below.
                boolean typeMismatch = !expectedType.isAssignableFrom(actualClass);
                // invoke0 reads typeMismatch to choose between a direct reflective call and a call
                // that copies across class loaders.
                if (servant != null)
                {
                    // copy semantics required ==> using a proxy servant
                    result.servant = servant;
                    result.typeMismatch = typeMismatch;
                    result.byProxy = true;
                }
                else if (typeMismatch)
                {
                    // we were unable to load a suitable proxy servant. 
                    // Invacation to the servant would fail 
                    // with BAD_PARAM OMG minor code 1 while it would work
                    // with remote invocation.
                    // We fail sooner. 
                    throw new org.omg.CORBA.BAD_PARAM("Servant is not of the expected type.",
                                                 1229124126,
                                                 org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                }
            }

            // receive_request interceptors run only after the servant is resolved and any proxy
            // chosen.
            if (lr != null)
            {
                // receive_request IC is invoked
                lr.runReceiveRequestInterceptors();
            }

            // Invoking prolog
            if (result.byProxy || result.previousProxy != null)
            {
                // invoke0 finds the current ServantObject through this ORB slot. postinvoke
                // restores previousProxy under the same condition, so calls that nest keep each
                // slot paired.
                orb.setProxyServantInvoke(result);
            }

            if (Trc.enabled(1))
            {
                Trc.complete(Trc.FINER, CLASS, "servant_preinvoke:741");
            }

            return result;
        }
        catch (Throwable t)
        {
            // ThreadDeath is rethrown before any logging or cleanup.
            if (t instanceof ThreadDeath)
            {
                throw (ThreadDeath) t;
            }

            // ForwardRequest is an expected redirect, so only other throwables are recorded for
            // diagnostics.
            if (!(t instanceof ForwardRequest))
            {
                Trc.ffdc(t.toString() + t, CLASS, "servant_preinvoke:751");
            }
            // The exception is attached to the LocalRequest before postinvoke runs, so response
            // interceptors see it. postinvoke then lowers the counter that getServantObject
            // raised.
            if (null != lr)
                lr.setException(t);

            // post-invoke for post-invoke interceptors
            servant_postinvoke(self, result);
            // getLocalServant may have thrown this exception
            if (t instanceof ForwardRequest)
            {
                if (Trc.enabled(1))
                {
                    Trc.warn(t.toString(), CLASS, "servant_preinvoke:769");
                }
                // A redirect becomes a null result, which callers treat as "use the remote path".
                return null;
            }
            else if (t instanceof RuntimeException)
            {
                throw (RuntimeException) t;
            }
            else if (t instanceof Error)
            {
                throw (Error) t;
            }
            
            // Checked throwables that are not ForwardRequest are wrapped as UNKNOWN with
            // COMPLETED_NO, since the servant has not produced a result.
            throw new org.omg.CORBA.UNKNOWN("Unexpected preinvoke exception while executing " + 
                                            "operation: " + opName + ", class: " + expectedType +
                                            ". Caught exception: " + t.getMessage(), 
                                            1229127301,
                                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);            
        }
    }

    /**
     * Expects the non-null ServantObject from servant_preinvoke. It undoes the prolog in reverse:
     * ORB slot, then counter and server postinvoke, then response interceptors.
     */
    public void servant_postinvoke(org.omg.CORBA.Object self, org.omg.CORBA.portable.ServantObject so)
    {
        if (Trc.enabled(1))
        {
            Trc.begin1(Trc.FINER, self == null
                                     ? null
                                     : self.getClass(), CLASS, "servant_postinvoke:818");
        }
        ServantObject result = (ServantObject) so;
        // Invoking Epilog
        if (result.byProxy || result.previousProxy != null)
        {
            orb.setProxyServantInvoke(result.previousProxy);
        }
        // Releases the request on the servant captured at preinvoke and, if doPreinvoke ran, calls
        // doPostinvoke with its cookie.
        returnLocalServant(result);

        if (result.localRequest != null)
        {
            LocalRequest localRequest = (LocalRequest) result.localRequest;
            // run response Interceptors.
            try
            {
                localRequest.runResponseInterceptors();
                // else response completed successfully.
            }
            catch (ForwardRequest fwdReq)
            {
                if (Trc.enabled(1))
                {
                    Trc.warn(fwdReq.toString(), CLASS, "servant_postinvoke:838");
                }
                // A ForwardRequest from response interceptors is not rethrown. It updates the
                // located IOR and tries to bind a local servant at the new location for later
                // calls.
                locatedIOR = orb.objectToIOR(fwdReq.forward);
                lookupServant(locatedIOR);
            }
        }
        if (Trc.enabled(1))
        {
            Trc.complete(Trc.FINER, CLASS, "servant_postinvoke:846");
        }
    }

    /**
     * A non-null servant replaces the binding and clears disconnected. A subcontract that is not a
     * ServerDelegate keeps the previous serverDelegate. A null servant clears both fields but
     * leaves disconnected unchanged.
     */
    public final void setServant(Object servant, ServerSubcontract ssc)
    {
        if (servant != null)
        {
            localServant = (ServantObjectImpl) createLocalServantObject(servant);
            disconnected = false;
            if (ssc instanceof ServerDelegate)
            {
                serverDelegate = (ServerDelegate) ssc;
            }
        }
        else
        {
            localServant = null;
            serverDelegate = null;
        }
    }

    /**
     * Needs orb to be set. For an RMI Tie, the tie field holds thisObject() and the servant field
     * holds getTarget(); any other object fills both fields.
     */
    protected final ServantObject createLocalServantObject(Object servant)
    {
        ServantObjectImpl result = new ServantObjectImpl((ORB) orb);
        if (servant instanceof javax.rmi.CORBA.Tie)
        {
            result.tie = ((javax.rmi.CORBA.Tie) servant).thisObject();
            result.servant = ((javax.rmi.CORBA.Tie) servant).getTarget();
        }
        else
        {
            result.tie = servant;
            result.servant = servant;
        }
        return result;
    }

    /**
     * Returns the tie, which is the object whose delegate unexport and decrementRequestCounter
     * replace.
     */
    public synchronized Object getCorbaServant()
    {
        if (false == disconnected && localServant != null)
        {
            return localServant.tie;
        }
        else
        {
            return null;
        }
    }

    /**
     * return the internal ServantObject. Used in cooperation with our
     * tie extensions
     */
    public final ServantObjectImpl getServant()
    {
        // Unlike getTarget and getCorbaServant, this returns the field without the disconnected
        // check or the lock.
        return localServant;
    }

    /**
     * Returns the target rather than the tie, and null while disconnected. It reads without the
     * lock.
     */
    public Object getTarget()
    {
        if (false == disconnected && localServant != null)
        {
            return localServant.servant;
        }
        else
            return null;
    }

    /**
     * Example: expected type Foo and servant FooImpl implementing Foo, with no SecurityManager,
     * gives false. With a SecurityManager it gives true, so invoke0 runs the call under the
     * servant's domain. A ProxyStub reference always gives false.
     */
    private boolean needProxyServant(Object corbaServant, Class actualType, Class expectedType)
    {
        // Pure java. Don't need proxy to be involved to do copy.
        if (corbaServant instanceof ProxyStub)
        {
            return false;
        }
        // Type mismatch, need to have proxy to (possibly) execute package
        // private methods.
        else if (!expectedType.isAssignableFrom(actualType))
        {
            return true;
        }
        
        // return true if SecurityManager is present  
        return System.getSecurityManager() != null;
    }

    /**
     * Proxies are cached per expected type, so repeated local calls for one interface reuse a
     * single proxy bound to proxyServantHandler. A cached value that is not a FutureEntry is
     * returned as is.
     */
    private Object createProxyServant(org.omg.CORBA.Object corbaServant, Class expectedType)
    {
        // check in cache, if proxy already exists
        Object proxy = proxyCache.get(expectedType);

        if(proxy instanceof Cache.FutureEntry) // entry set to future entry ? 
        {
           Cache.FutureEntry future = (Cache.FutureEntry)proxy;
           // Threads that see the same FutureEntry lock on it, so only the first one builds the
           // proxy. The others read the value it stored.
           synchronized(future)     // synchronize on future entry so any other Thread which enters here will block
           {
              proxy = future.get();  // re-get proxy from future entry after acquiring lock - may have been set by another Thread
              if(proxy == null)      // future requested still not available ?
              {
                 // An interface is proxied as itself. A class is proxied through the interfaces it
                 // declares directly; for Impl implements A, B, the proxy implements A and B.
                 Class iClasses[] = expectedType.isInterface()
                                                     ? new Class[] { expectedType }
                                                     : expectedType.getInterfaces();
                 try 
                 {
                     // The handler is proxyServantHandler, not this delegate, because invoke(Object,
                     // Method, Object[]) on this class always throws.
                     proxy = future.get(Proxy.newProxyInstance(expectedType.getClassLoader(),
                                                            iClasses,
                                                            proxyServantHandler));
                 }  
                 catch(Exception e) 
                 {
                     // On failure the proxy stays null. servant_preinvoke then either uses the
                     // real servant or throws BAD_PARAM for a type mismatch.
                     Trc.ffdc(e, CLASS, "createProxyServant:994");
                 }
              }
           }
        }
        
        // The interfaces actually implemented are traced only when a proxy is returned.
        if (proxy != null && Trc.enabled(1))
        {
            Trc.info(Trc.FINEST,
                     "Using proxy with interfaces",
                     proxy.getClass().getInterfaces(),
                     CLASS,
                     "createProxyServant:1001");
        }

        return proxy;
    }

    /**
     * Hook consulted first by servant_preinvoke.
     */
    protected boolean runLocal(org.omg.CORBA.Object oref, String opName)
    {
        return true;
    }

    /**
     * The counter is raised before anything else, so an unbound or disconnected delegate is
     * refused without side effects. Each call gets its own ServantObjectImpl, so its cookie, flags
     * and LocalRequest do not clash with those of concurrent calls.
     */
    protected ServantObject getServantObject()
    {
        // do we really have a local servant and is it allowed to keep it open?
        if (incrementRequestCounter() < 0)
            return null;

        // JTC2:TODO: need a ServantObject lightweight object
        // we still need a new result object for any asynchronous operations
        return new ServantObjectImpl((ORB) orb, localServant);
    }

    /**
     * With a ServerDelegate, its preinvoke runs on the tie for this operation. The cookie and the
     * preinvoked flag let returnLocalServant call the matching postinvoke. The target, not the
     * tie, is returned.
     */
    protected Object getLocalServant(ServantObject result, String opName)
    {
        if (serverDelegate != null)
        {
            ((ServantObjectImpl) result).preinvoked = true;
            ((ServantObjectImpl) result).cookie = serverDelegate.doPreinvoke(localServant.tie,
                                                                             opName);
        }
        return localServant.servant;
    }

    /**
     * The object handed to decrementRequestCounter comes from the ServantObject itself, not from
     * the current binding, so a servant swapped in meanwhile is detected by servantDisconnected.
     */
    protected void returnLocalServant(ServantObject result)
    {
        ServantObjectImpl r = ((ServantObjectImpl) result);
        decrementRequestCounter((ServantObjectImpl) r.getLocalServantObject());
        // doPostinvoke runs only when doPreinvoke ran for this request, and only the cookie is
        // passed along.
        if (r.preinvoked)
            serverDelegate.doPostinvoke(null, null, null, r.cookie, null);
    }

    /**
     * Reached only through proxyServantHandler from a proxy built by createProxyServant. The current
     * ServantObject comes from the ORB, where servant_preinvoke stored it before handing out the
     * proxy.
     */
    final Object invoke0(Object proxy, final Method method, final Object[] args) throws Throwable
    {
        // This is the ServantObject that servant_preinvoke published in the ORB for the active
        // proxy call.
        ServantObject se = orb.getProxyServantInvoke();
        // Read once. The privileged step below calls setAccessible only when this is false.
        final boolean isAccessible = method.isAccessible();

        if (!isAccessible && Trc.enabled(1))
        {
            String msg = method.getDeclaringClass().getName() + "." + method.getName() + 
                         " is not accessible" + ", typeMismatch=" + se.typeMismatch;
            Trc.info(Trc.FINEST, msg, CLASS, "invoke:1095");
        }

        
        // The call goes to the target stored in the ServantObject, not to the proxy.
        final Object servant = se.getLocalServantObject().servant;
        // Both contexts stay null without a SecurityManager, and doPrivileged with a null context
        // then keeps only the caller's own permissions.
        AccessControlContext reflectionCtxt = null;
        AccessControlContext invokeCtxt = null;

        if (System.getSecurityManager() != null)
        {
            if (Trc.enabled(1))
            {
                Trc.info(Trc.FINEST, "Security Manager is present", CLASS, "invoke:1106");
            }
            // Either value being null stops the call with a SecurityException before any
            // reflection.
            if (proxy == null || servant == null)    // bullet-proof - guard against both null
            {   
               if (Trc.enabled(1))
               {
                  if(proxy == null)
                     Trc.warn(Long.valueOf(Trc.FINEST), 
                              "Insecure call, proxy is NULL.", 
                              CLASS, 
                              "invoke:1113");   
                  if(servant == null)
                      Trc.warn(Long.valueOf(Trc.FINEST), 
                               "Insecure call, servant is NULL.", 
                               CLASS, 
                               "invoke:1116"); 
                      
               }
               
               throw new java.lang.SecurityException("Access denied, servant or proxy obejct can't be null.");
            }
            
            // The Method's declaring class is compared by name with the interfaces the proxy class
            // directly implements. A method declared elsewhere is refused.
            String methodClass = method.getDeclaringClass().getName();
            Class interfaces[] = proxy.getClass().getInterfaces();
            boolean belongsToProxy = false;
            
            for(int i = 0; i<interfaces.length; i++)
            {
               if( methodClass.equals(interfaces[i].getName()) )
               {
                  belongsToProxy = true;
                  break;
               }
            }
            
            if(belongsToProxy == false)
            {
               if (Trc.enabled(1))
               {
                   Trc.warn(Long.valueOf(Trc.FINEST), 
                            "Insecure call. " + method.getName()+" does not belong to proxy.", 
                            CLASS, 
                            "invoke:1133"); 
               }
               throw new java.lang.SecurityException("Access denied, method does not belong to proxy");
            }
            

            // the invocation runs with the servant's protection domain only

            ProtectionDomain servantDomain = (ProtectionDomain) AccessController.doPrivileged(new PrivilegedAction()
                                                                                              {
                                                                                                  // Runs with privileges limited to domainCtxt, so
                                                                                                  // reading the servant class's domain needs nothing
                                                                                                  // beyond getProtectionDomain.
                                                                                                  public Object run()
                                                                                                  {
                                                                                                      return servant.getClass()
                                                                                                                    .getProtectionDomain();
                                                                                                  }
                                                                                              },
                                                                                              domainCtxt);

            ProtectionDomain pd[] = { servantDomain };
            // The servant call will run with no more than the servant code's own permissions.
            invokeCtxt = new AccessControlContext(pd);
            reflectionCtxt = ClientDelegate.reflectionCtxt;
        }

        // Without a mismatch the servant implements the expected type, so the interface Method can
        // be invoked on it directly.
        if (!se.typeMismatch)
        {
            final Method fMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction()
                                                                          {
                                                                              public Object run()
                                                                                                 throws Exception
                                                                              {
                                                                                  // setAccessible is needed when the Method is not
                                                                                  // accessible to this class, for example when the
                                                                                  // interface is not public. It runs under
                                                                                  // reflectionCtxt.
                                                                                  if (!isAccessible)
                                                                                  {
                                                                                      method.setAccessible(true);
                                                                                  }
                                                                                  return method;
                                                                              }
                                                                          },
                                                                          reflectionCtxt);
            try
            {
                // The servant method runs under invokeCtxt, which is either the servant-only
                // context or null.
                return AccessController.doPrivileged(new PrivilegedExceptionAction()
                {
                    public Object run() throws Exception
                    {
                        return fMethod.invoke(servant, args);
                    }
                }, invokeCtxt);
            }
            catch (java.security.PrivilegedActionException e)
            {
                // Both wrappers are stripped, so the proxy's caller sees the exception the servant
                // threw.
                Throwable cause = e.getException();
                if (cause instanceof java.lang.reflect.InvocationTargetException)
                {
                    cause = ((java.lang.reflect.InvocationTargetException) cause).getTargetException();
                }
                throw cause;
            }
        }
        else
        {
            // The stub loader owns the caller's classes and the servant loader owns the target's,
            // so values are copied into the servant loader going in and into the stub loader
            // coming out.
            ClassLoader stubLoader = proxy.getClass().getClassLoader();
            ClassLoader servantLoader = servant.getClass().getClassLoader();

            try
            {
                // Don't find method explicitly - just find java.lang.Object => Class[] per
                // parameter.
                boolean streamable = false;
                final String name = method.getName();
                Class[] parameterTypes = method.getParameterTypes();
                Class returnType = method.getReturnType();
                final Class[] parms = (parameterTypes != null) ? new Class[parameterTypes.length]
                                                        : null;

                // cache method requirements
                if (parameterTypes != null)
                {
                    for (int i = 0; i < parameterTypes.length; ++i)
                    {
                        // The component type only decides whether the parameter is primitive or
                        // Streamable. Example: int[] is kept as is, while Foo[] is loaded by its
                        // array name from the servant loader without initialising it.
                        Class parameterType = parameterTypes[i].isArray()
                                                                  ? parameterTypes[i].getComponentType()
                                                                  : parameterTypes[i];
                        if (parameterType.isPrimitive())
                            parms[i] = parameterTypes[i];
                        else
                        {
                            // TODO: Do we really want the server side to
                            // initialize its classes?
                            parms[i] = Class.forName(parameterTypes[i].getName(),
                                                     false,
                                                     servantLoader);
                        }
                        if (Streamable.class.isAssignableFrom(parameterType))
                        {
                            streamable = true;
                        }
                    }
                }

                // getMethod finds only public methods, matched by name and by the parameter types
                // loaded through the servant loader. The result is made accessible under
                // reflectionCtxt.
                final Method query = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction()
                                                                            {
                                                                                public Object run()
                                                                                                   throws Exception
                                                                                {
                                                                                    Method result =
                                                                                                    servant.getClass()
                                                                                                           .getMethod(name,
                                                                                                                      parms);
                                                                                    result.setAccessible(true);
                                                                                    return result;
                                                                                }
                                                                            },
                                                                            reflectionCtxt);

                // When any parameter is Streamable, a separate array feeds the copy, and args
                // itself is left as passed for the copy-back step.
                Object[] unstreamable = args;
                if (streamable)
                {
                    unstreamable = new Object[args.length];
                    System.arraycopy(args, 0, unstreamable, 0, args.length);
                }

                // Each argument is copied to the matching parameter type from the servant loader,
                // so the servant receives objects of its own classes.
                final Object copiedArgs[] = com.ibm.rmi.util.ProxyUtil.copyObjects(unstreamable,
                                                                                   orb,
                                                                                   servantLoader,
                                                                                   parms,
                                                                                   null);
                Object result = null;
                try
                {
                    // The call runs under invokeCtxt, and wrapped exceptions are unwrapped as in
                    // the direct branch.
                    result = AccessController.doPrivileged(new PrivilegedExceptionAction()
                    {
                        public Object run() throws Exception
                        {
                            return query.invoke(servant, copiedArgs);
                        }
                    }, invokeCtxt);
                }
                catch (java.security.PrivilegedActionException e)
                {
                    Throwable cause = e.getException();
                    if (cause instanceof java.lang.reflect.InvocationTargetException)
                    {
                        cause =
                                        ((java.lang.reflect.InvocationTargetException) cause).getTargetException();
                    }
                    throw cause;
                }
                // Streamable arguments and the result are copied back in one pass. Example: two
                // args with only the second Streamable give all = [null, holder, result]; after
                // the copy, args[1] is replaced and result is taken from all[2].
                if (streamable)
                {
                    Object[] all = new Object[args.length + 1];
                    for (int i = 0; i < args.length; ++i)
                    {
                        if (args[i] instanceof Streamable)
                            all[i] = unstreamable[i];
                        else
                            all[i] = null;
                    }
                    all[args.length] = result;

                    all = com.ibm.rmi.util.ProxyUtil.copyObjects(all,
                                                                 orb,
                                                                 stubLoader,
                                                                 parameterTypes,
                                                                 args);

                    for (int i = 0; i < args.length; ++i)
                    {
                        if (all[i] != null)
                            args[i] = all[i];
                    }
                    result = all[args.length];
                }
                else
                {
                    // Without Streamable parameters, only the return value is copied to the
                    // caller's return type in the stub loader.
                    result = com.ibm.rmi.util.ProxyUtil.copyObject(result,
                                                                   orb,
                                                                   stubLoader,
                                                                   returnType);
                }
                return result;
            }
            // copy exceptions
            catch (final Throwable throwable)
            {
                // Exceptions thrown by the servant and failures in the copy steps alike are copied
                // into the stub loader, so the caller can catch them by its own classes.
                throw (Throwable) com.ibm.rmi.util.ProxyUtil.copyObject(throwable,
                                                                        orb,
                                                                        stubLoader,
                                                                        null);
            }
        }
    }

    /**
     * Wired as the InvocationHandler of every proxy from createProxyServant and forwards each call
     * to invoke0. A single instance is held per delegate.
     */
    private class ProxyServantHandler implements java.lang.reflect.InvocationHandler
    {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            return ClientDelegate.this.invoke0(proxy, method, args);
        }
    }

    /*
     * (Non-Javadoc)
     * 
     * @see com.ibm.rmi.corba.ClientDelegate#invoke(com.ibm.rmi.corba.ClientRequest)
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException
    {
        // Passes through unchanged. Local short-circuiting happens only through servant_preinvoke.
        return super.invoke(request);
    }
    
    /*
     * (Non-Javadoc)
     * 
     * @see com.ibm.rmi.corba.ClientDelegate#invoke(org.omg.CORBA.Object, org.omg.CORBA.portable.OutputStream)
     */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream output) 
        throws ApplicationException, RemarshalException
    {
        return super.invoke(self, output);
    }

    /*
     * (Non-Javadoc)
     * 
     * @see com.ibm.rmi.corba.ClientDelegate#request(org.omg.CORBA.Object, java.lang.String, boolean)
     */
    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {       
        return super.request(self, operation, responseExpected);
    }

    /*
     * (Non-Javadoc)
     * 
     * @see com.ibm.rmi.corba.ClientDelegate#request(org.omg.CORBA.Object, java.lang.String)
     */
    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation)
    {
        return super.request(self, operation);
    }
    
    /*
     * (Non-Javadoc)
     * 
     * @see com.ibm.rmi.corba.ClientDelegate#createRequest(org.omg.CORBA.Object, java.lang.String, boolean)
     */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
        return super.createRequest(self, operation, responseExpected);
    }
    
    /*
     * (Non-Javadoc)
     * 
     * @see com.ibm.rmi.corba.ClientDelegate#createRequest(org.omg.CORBA.Object, java.lang.String, boolean, org.omg.CORBA.Request)
     */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected, org.omg.CORBA.Request request)
    {
        return super.createRequest(self, operation, responseExpected, request);
    }
    
    /*
     * (Non-Javadoc)
     * 
     * @see com.ibm.rmi.corba.ClientDelegate#setOrb(com.ibm.rmi.corba.ORB)
     */
    public void setOrb(ORB orb)
    {
        // registry is filled here only if still unset, so the two-argument setOrb's explicit
        // assignment after this call decides its final value.
        super.setOrb(orb);
        if(registry == null)
        {
            registry = orb.getSubcontractRegistry();
        }
    }
    
    /*
     * (Non-Javadoc)
     * 
     * @see com.ibm.rmi.corba.ClientDelegate#unmarshal(com.ibm.rmi.IOR)
     */
    public void unmarshal(IOR ior)
    {
        // Passes through unchanged. setHeadlessIOR relies on it to clear a previously held IOR.
        super.unmarshal(ior);
    }
    
    /**
     * Direct invocation through this handler is not permitted.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Always throws. Proxies are wired to ProxyServantHandler, which reaches invoke0 instead.
        throw new java.lang.SecurityException("Access to ClientDelegate.invoke denied");
    }

}
