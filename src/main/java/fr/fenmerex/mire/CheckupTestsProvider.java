package fr.fenmerex.mire;

import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * Fournisseur de tests (contrôles fonctionnels) pour le mire.
 */
public interface CheckupTestsProvider {

    /**
     * Retourne les tests à enregistrer pour les beans du contexte.
     */
    List<?> getTests(ApplicationContext ctx);
}
