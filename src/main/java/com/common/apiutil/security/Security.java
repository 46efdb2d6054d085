/*
 * Wraps a system service registered as "security" so callers can read status bytes and set beep
 * enables without compiling against the service's class. Each method resolves that class by name,
 * fetches the service object from the Context, looks up the named method and invokes it
 * reflectively on that object. Lookup failures and reflective misuse become
 * InternalErrorException, while an exception thrown inside the service call becomes
 * CommonException in four of the five methods. Nothing is cached between calls, and every public
 * method is synchronized, so calls through one instance run one at a time.
 */
package com.common.apiutil.security;

import android.content.Context;

import com.common.apiutil.CommonException;
import com.common.apiutil.InternalErrorException;
import com.common.apiutil.util.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Security {
	private Context mContext = null;
	
	/**
	 * Loaded with Class.forName on every call; if the class is absent from the runtime, every
	 * public method fails with InternalErrorException.
	 */
	private static final String CLASS_NAME = "com.common.sdk.security.SecurityServiceManager"; 
    /**
     * Key passed to Context.getSystemService; the object it returns is the receiver for each
     * reflective invoke below.
     */
    private static final String SERVICE_NAME = "security";
    
    public Security(Context context) {
    	this.mContext = context; 
    	// Runs once per instance, before any of the class and method lookups done by the public
    	// methods.
    	SystemUtil.releaseReflectionLimit();
    }
    
    /**
     * Returns the array produced by the service's no-argument getAttackRTCTime, cast as is, so a
     * null result from the service is returned as null.
     */
    public synchronized byte[] getAttackRTCTime() throws CommonException {
    	byte[] ret = null;
        Class<?> SecurityClass;
        Method getAttackRTCTime;
        Object securityService;
        try {
        	SecurityClass = Class.forName(CLASS_NAME);
        } catch(ClassNotFoundException e) {
        	e.printStackTrace();
        	throw new InternalErrorException();
        }
        // If nothing is registered under this key this is null, and invoking an instance method on
        // a null receiver throws NullPointerException, which none of the catch blocks handle, so
        // it reaches the caller unwrapped.
        securityService = mContext.getSystemService(SERVICE_NAME);
        try {
			getAttackRTCTime = SecurityClass.getMethod("getAttackRTCTime");
    	} catch(NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
        try {
			// IllegalArgumentException also covers a service object that is not an instance of the
			// loaded class.
			ret = (byte[])getAttackRTCTime.invoke(securityService);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(InvocationTargetException e) {
			// The service's own exception is dropped, so callers learn only that the call failed,
			// not why.
			throw new CommonException();
		}
        return ret;
    }
    
    /**
     * Same lookup-and-invoke sequence as getAttackRTCTime, against the service's getAttackStatus
     * method.
     */
    public synchronized byte[] getAttackStatus() throws CommonException {
    	byte[] ret = null;
        Class<?> SecurityClass;
        Method getAttackStatus;
        Object securityService;
        try {
        	SecurityClass = Class.forName(CLASS_NAME);
        } catch(ClassNotFoundException e) {
        	e.printStackTrace();
        	throw new InternalErrorException();
        }
        securityService = mContext.getSystemService(SERVICE_NAME);
        try {
			getAttackStatus = SecurityClass.getMethod("getAttackStatus");
    	} catch(NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
        try {
			ret = (byte[])getAttackStatus.invoke(securityService);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(InvocationTargetException e) {
			throw new CommonException();
		}
        return ret;
    }

    //returns -1 if the service returns no value
    public synchronized int setBpkBeepEnable(int enable) throws CommonException {
    	int ret = -1;
        Class<?> SecurityClass;
        Method setBpkBeepEnable;
        Object securityService;
        try {
        	SecurityClass = Class.forName(CLASS_NAME);
        } catch(ClassNotFoundException e) {
        	e.printStackTrace();
        	throw new InternalErrorException();
        }
        securityService = mContext.getSystemService(SERVICE_NAME);
        try {
			// The parameter type must be the primitive int.class; Integer.class would not match a
			// method declared with int and would throw NoSuchMethodException.
			setBpkBeepEnable = SecurityClass.getMethod("setBpkBeepEnable", int.class);
    	} catch(NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
        try {
			Integer value = (Integer)setBpkBeepEnable.invoke(securityService, enable);
			if (value != null) {
				ret = value.intValue();
			}
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(InvocationTargetException e) {
			throw new CommonException();
		}
        return ret;
    }

    //returns -1 if the service returns no value
    public synchronized int setBeepEnable(int enable) throws CommonException {
    	int ret = -1;
        Class<?> SecurityClass;
        Method setBeepEnable;
        Object securityService;
        try {
        	SecurityClass = Class.forName(CLASS_NAME);
        } catch(ClassNotFoundException e) {
        	e.printStackTrace();
        	throw new InternalErrorException();
        }
        securityService = mContext.getSystemService(SERVICE_NAME);
        try {
			setBeepEnable = SecurityClass.getMethod("setBeepEnable", int.class);
    	} catch(NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
        try {
			Integer value = (Integer)setBeepEnable.invoke(securityService, enable);
			if (value != null) {
				ret = value.intValue();
			}
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(InvocationTargetException e) {
			throw new CommonException();
		}
        return ret;
    }

    /**
     * Reads the service's getTamperIoStatus array the same way as getAttackStatus, but here every
     * failure, including one thrown inside the service, surfaces as InternalErrorException.
     */
    public synchronized byte[] getTamperIoStatus() throws CommonException {
    	byte[] ret = null;
        Class<?> SecurityClass;
        Method getTamperIoStatus;
        Object securityService;
        try {
        	SecurityClass = Class.forName(CLASS_NAME);
        } catch(ClassNotFoundException e) {
        	e.printStackTrace();
        	throw new InternalErrorException();
        }
        securityService = mContext.getSystemService(SERVICE_NAME);
        try {
			getTamperIoStatus = SecurityClass.getMethod("getTamperIoStatus");
    	} catch(NoSuchMethodException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		}
        try {
			ret = (byte[])getTamperIoStatus.invoke(securityService);
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(IllegalAccessException e) {
			e.printStackTrace();
			throw new InternalErrorException();
		} catch(InvocationTargetException e) {
			throw new InternalErrorException();
		}
        return ret;
    }

}
