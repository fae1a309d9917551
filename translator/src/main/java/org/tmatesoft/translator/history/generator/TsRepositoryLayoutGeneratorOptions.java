/*
 * Holds tuning for a layout generator: one threshold for how many missing branches a wildcard
 * needs before it qualifies. The constructor sets it to 3. DEFAULT is a shared instance built that
 * way.
 */
package org.tmatesoft.translator.history.generator;

public class TsRepositoryLayoutGeneratorOptions {
    public static TsRepositoryLayoutGeneratorOptions DEFAULT = new TsRepositoryLayoutGeneratorOptions();
    
    // minimal number of missing branches that makes a wildcard eligible
    private int minimalNumberOfMissingBranchesEligibleForWildcard;

    public TsRepositoryLayoutGeneratorOptions() {
        // Every new instance, DEFAULT included, starts at 3 until the setter changes it.
        setMinimalNumberOfMissingBranchesEligibleForWildcard(3);
    }
    
    public int getMinimalNumberOfMissingBranchesEligibleForWildcard() {
        return minimalNumberOfMissingBranchesEligibleForWildcard;
    }
    
    public void setMinimalNumberOfMissingBranchesEligibleForWildcard(
            int minimalNumberOfMissingBranchesEligibleForWildcard) {
        
        this.minimalNumberOfMissingBranchesEligibleForWildcard = 
                minimalNumberOfMissingBranchesEligibleForWildcard;
    }

}
