/*
 * Checks at startup that native code accepts this app's revision. Native code reads getRevision
 * and answers through setMatchValue. Once the UI_READY phase is reached, the app exits unless a
 * match was reported.
 */
package com.cyvotor.igo.javaclient;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.program.ProgramPhases;

public class ValidationFunctors implements IFunctorCollection {

    /**
     * Starts false, so the app also exits if native code never calls setMatchValue before
     * UI_READY.
     */
    boolean mMatchingRevisions = false;

    public ValidationFunctors()
    {
        ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.UI_READY, true, new Runnable() {
            @Override
            public void run() {
                if (!mMatchingRevisions)
                {
                    // exit app in case revisions are incompatible
                    Application.exit(true);
                }
            }
        });
    }

    /**
     * Returns the last dot-separated part of the version name, for example "1.2.345" gives "345".
     * A name without dots is returned whole.
     */
    public String getRevision()
    {
        String version = com.cyvotor.igo.javaclient.refprod.BuildConfig.VERSION_NAME;
        String[] parts = version.split("\\.");
        String revision = parts[parts.length - 1];
        return revision;
    }

    public void setMatchValue(boolean match)
    {
        mMatchingRevisions = match;
    }

    @Override
    public void registerFunctors() {
        AndroidGo.getInstance().registerFunctor("vietmap.getRevision", this, "getRevision");
        AndroidGo.getInstance().registerFunctor("vietmap.setMatchValue", this, "setMatchValue");
    }
}
