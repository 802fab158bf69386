package fr.fenmerex.mire;

/**
 * Classe parente propre à mire des Test providers.
 */
public abstract class AbstractCheckupTestsProvider implements CheckupTestsProvider {

    /** Configuration du mire, donnant accès notamment à la healthCheckRegistry */
    protected MireConfiguration mire;

    /**
     * Always true here; a subclass overrides this to report its tests as disabled.
     */
    public boolean testsEnabled() {
        return true;
    }
    
    public void setMire(MireConfiguration mireConfiguration) {
        this.mire = mireConfiguration;
    }

}
