/*
 * Renders an HTML page that lists each artifact version reported by ApplicationInfo, sorted into
 * four display groups by group id: framework, application, services and others. render opens the
 * page through ViewHelper and calls groupArtifacts to fill the static lists. It then writes one
 * table section per non-empty group with writeArtifacts. The groups and the snapshot flag are
 * static state shared by all requests; they are built on the first call that receives a non-empty
 * list and reused afterwards. A warning banner follows the table when any grouped artifact is a
 * snapshot.
 */
package fr.fenmerex.mire.view;

import fr.fenmerex.s4p.application.ApplicationInfo;
import fr.fenmerex.s4p.application.ArtifactInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ArtifactsVersionsView {

    /**
     * Set to true by groupArtifacts as soon as one artifact reports isSnapshot, and no code here
     * sets it back, so it reflects the first list that was grouped.
     */
    private static boolean snapshots = false;

    /**
     * Created lazily by groupArtifacts; while it is null, grouping has not run yet, and that null
     * test is what makes the grouping run only once.
     */
    private static List<ArtifactInfo> frameworkArtifacts;
    private static List<ArtifactInfo> applicationArtifacts;
    private static List<ArtifactInfo> serviceArtifacts;
    private static List<ArtifactInfo> otherArtifacts;

    public static void render(HttpServletRequest request, HttpServletResponse response) throws IOException {

        PrintWriter rspw = ViewHelper.beginPage(response);

        List<ArtifactInfo> ainfos = ApplicationInfo.getArtifactsInfos();

        rspw.write("<div style=\"width:100%\">");
        rspw.write("<div class=\"header1\">");
        rspw.write("Mire - Outil de Diagnostic d'applications SMA");
        rspw.write("</div>");

        rspw.write("<div class=\"header2\">Versions des composants applicatifs</div>");

        // A null or empty list skips groupArtifacts, so the static groups stay uninitialised until
        // a later request brings data.
        if (ainfos == null || ainfos.isEmpty()) {

            rspw.write("<p>Les versions des composants ne sont pas disponibles!</p>");
        }
        else {

            // on regroupe les artéfacts dans des cétégories dédiées à l'affichage
            groupArtifacts(ainfos);

            rspw.write("<table><thead><tr>");
            rspw.write("<td>group id</td><td>artifact id</td><td>version</td>");
            rspw.write("</tr></thead>");

            writeArtifacts(frameworkArtifacts, "Composants du Framework (s4p, mire, services)", rspw);
            writeArtifacts(applicationArtifacts, "Composants de l'application", rspw);
            writeArtifacts(serviceArtifacts, "Services", rspw);
            writeArtifacts(otherArtifacts, "Autres Composants", rspw);

            rspw.write("</table></div>");

            // Read after groupArtifacts, so the flag is already set when the banner decision is
            // made.
            if (snapshots) {
                rspw.write("<div style=\"text-align:center;margin-top:20px;padding:10px;margin-left:20px;margin-right:20px;background-color:#F0E0E0\">");
                rspw.write("<b>Avertisement:&nbsp;&nbsp;</b>l'utilisation des versions <b>snapshots</b> dans les builds destinés à <b>l'environnement de production</b>, est interdite !");
                rspw.write("</div>");
            }
        }

        ViewHelper.endPage(rspw);
    }

    /**
     * Synchronized so that concurrent first requests do not both build the lists; because of the
     * null check inside, only the first caller fills them, and any list passed in on later calls
     * is ignored.
     */
    private static synchronized void groupArtifacts(List<ArtifactInfo> ainfos) {
        if (frameworkArtifacts == null) {
            frameworkArtifacts = new ArrayList<ArtifactInfo>();
            applicationArtifacts = new ArrayList<ArtifactInfo>();
            serviceArtifacts = new ArrayList<ArtifactInfo>();
            otherArtifacts = new ArrayList<ArtifactInfo>();

            // Each artifact lands in exactly one group: exact framework group ids first, then any
            // id starting with "fr.fenmerex.service", then the application's own group id, and
            // otherwise others; for example "fr.fenmerex.services.mail" goes to services.
            for (ArtifactInfo ai : ainfos) {
                if (ai.isSnapshot()) {
                    snapshots = true;
                }

                // Order matters: "fr.fenmerex.service-provider" also starts with
                // "fr.fenmerex.service", so it must be tested first to land in the framework group
                // rather than in services.
                if ("fr.fenmerex.s4p".equals(ai.getGroupId()))
                    frameworkArtifacts.add(ai);
                else if ("fr.fenmerex.frmwk.mire".equals(ai.getGroupId()))
                    frameworkArtifacts.add(ai);
                else if ("fr.fenmerex.service-provider".equals(ai.getGroupId()))
                    frameworkArtifacts.add(ai);
                else if (ai.getGroupId().startsWith("fr.fenmerex.service"))
                    serviceArtifacts.add(ai);
                else if (ai.getGroupId().equals(ApplicationInfo.getInstance().getGroupId()))
                    applicationArtifacts.add(ai);
                else
                    otherArtifacts.add(ai);

            }
        }

    }

    /**
     * Writes a spacer row and a title row that both span the three columns, then one row per
     * artifact; a null or empty group writes nothing, so empty sections get no title.
     */
    public static void writeArtifacts(List<ArtifactInfo> group, String groupTitle, PrintWriter rspw) {
        if (group == null || group.isEmpty())
            return;

        rspw.write("<tr><td colspan=\"3\"></td></td></tr>");
        rspw.write("<tr><td colspan=\"3\" class=\"soustitre\"> " + groupTitle + " </td></td></tr>");

        for (ArtifactInfo artifactInfo : group) {
            rspw.write("<tr>");
            rspw.write("<td>" + artifactInfo.getGroupId() + "</td>");
            rspw.write("<td>" + artifactInfo.getArtifactId() + "</td>");
            rspw.write("<td ");
            // Only the version cell of a snapshot gets the orange background; the open "<td " is
            // finished here either with the style attribute or with a bare ">".
            if (artifactInfo.isSnapshot()) {
                rspw.write("style=\"background-color: #F0B040\">");
            }
            else {
                rspw.write(">");
            }

            rspw.write(artifactInfo.getVersionId() + "</td>");
            rspw.write("</tr>");
        }
    }
}
