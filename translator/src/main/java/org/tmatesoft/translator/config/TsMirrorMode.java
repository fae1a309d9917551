/*
 * Two mirror modes, each implementing isProxy in its own constant body: LOCAL_MIRROR returns false
 * and REMOTE_MIRROR returns true.
 */
package org.tmatesoft.translator.config;

public enum TsMirrorMode
{
    LOCAL_MIRROR
            {

                @Override
                public boolean isProxy()
                {
                    return false;
                }

            },
    REMOTE_MIRROR
            {
                @Override
                public boolean isProxy()
                {
                    return true;
                }
            };

    public abstract boolean isProxy();
}
