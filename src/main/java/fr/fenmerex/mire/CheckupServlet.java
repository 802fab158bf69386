package fr.fenmerex.mire;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;

import fr.fenmerex.mire.view.ArtifactsVersionsView;
import fr.fenmerex.mire.view.HtmlView;
import fr.fenmerex.mire.view.MetricsView;
import fr.fenmerex.mire.view.StatsView;
import fr.fenmerex.mire.view.XmlView;
import fr.fenmerex.s4p.application.ApplicationInfo;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet permettant la réalisation de tests/checkup de l'application.
 */
public class CheckupServlet extends HttpServlet {

    private static final long serialVersionUID = 200L;

    /** logger */
    protected Logger LOGGER = LoggerFactory.getLogger(CheckupServlet.class);

    private WebApplicationContext webApplicationContext;

    private MireConfiguration mire;

    private MetricRegistry metricRegistry;

    /**
     * (non-Javadoc)
     * @see HttpServlet#init()
     */
    @Override
    public void init() throws ServletException {
        // Récupération du contexte application de Spring
        webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        // On s'assure que la configuration du MIRE ds Spring est bien déclarée
        mire = webApplicationContext.getBean(MireConfiguration.class);
        // On récupère le registre de toutes les métriques ...
        metricRegistry = webApplicationContext.getBean(MetricRegistry.class);
        if (mire == null) {
            throw new RuntimeException(
                    "Configuration Mire n'a pas \u00e9t\u00e9 trouv\u00e9! (ajouter le bean MireConfiguration dans la config. Spring de la webapp)");
        }

        // On affiche un log de démarrage avec le nom de l'application et le résultat des tests de base :
        try {
            SortedMap<String, HealthCheck.Result> checks = null;
            // ON PEUT SAUTER L'ETAPE DU CHECK AU DEMARRAGE
            if (!"false".equals(System.getProperty("s4p.mire.startup-check"))) {
                checks = mire.getHealthCheckRegistry().runHealthChecks();
            }
            ApplicationInfo ai = ApplicationInfo.getInstance();
            LOGGER.info("************************************************************************");
            LOGGER.info("* starting: " + ai.getName() + " " + ai.getVersion() + " (build: " + ai.getBuildTime() + ")");
            LOGGER.info("* -------------------------------------------------------------------- *");
            if (checks != null) {
                for (Map.Entry<String, HealthCheck.Result> ch : checks.entrySet()) {
                    String res = (ch.getValue().isHealthy()) ? "OK" : "KO (" + ch.getValue().getMessage() + ")";
                    LOGGER.info("* " + ch.getKey() + ": " + res);
                }
            }
            LOGGER.info("************************************************************************");
        } catch (Throwable ex) {
            LOGGER.warn("starting checkup: " + ex);
        }
    }

    /**
     * (non-Javadoc)
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // "stats" wins over "vw": "metrics" selects the metrics view, and any other non-null value
        // selects the stats view.
        String statsType = request.getParameter("stats");
        if (statsType != null) {
            if ("metrics".equals(statsType)) {
                MetricsView.render(response, metricRegistry);
            } else {
                // We render the stats !
                StatsView.render(request, response, webApplicationContext);
            }
        } else {
            // Réalisation d'un contrôle (checkup) complet
            // et rendu du résultat
            String view = request.getParameter("vw");

            // Every checkup request runs all health checks, even for the "versions" view, which
            // does not use the results.
            SortedMap<String, HealthCheck.Result> results = mire.getHealthCheckRegistry().runHealthChecks();
            // Only "xml" and "versions" are recognised; a missing or unknown "vw" value gives the
            // HTML page.
            if ("xml".equals(view)) {
                XmlView.render(results, request, response, webApplicationContext);
            } else if ("versions".equals(view)) {
                ArtifactsVersionsView.render(request, response);
            } else {
                HtmlView.renderAPage(results, request, response, webApplicationContext);
            }
        }

    }

    /**
     * Retourne le applicationcontext de la webapp d'integration.
     */
    public WebApplicationContext getWebApplicationContext() {
        return webApplicationContext;
    }

}
