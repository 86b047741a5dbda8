/*
 * Prints a debug dump of an extraction to standard error. dump prints the root asset first with no
 * indent, then each contained asset indented four spaces. Each one goes through dumpIndividual,
 * which prints the asset's URI, its classification and its statements grouped by predicate, then a
 * blank line. dump ends with one more blank line, so entries are separated by one blank line and
 * the dump ends with two.
 */
package com.zallador.is.metadata.library;

import com.zallador.is.metadata.assets.Attribute;
import com.zallador.is.metadata.extraction.IExtraction;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class Library {

    public void dumpIndividual(final IExtraction extraction, final URI ind, final String indent) {
        System.err.println(indent + ind);

        final String classification = extraction.getClassification(ind);
        if (classification != null) {
            System.err.println(indent + "    classification:");
            // Keeps only the text after '#'. With no '#', indexOf returns -1, so the substring
            // starts at 0 and the whole string is printed; "x#Service" prints "Service".
            final String conDisp = classification.substring(classification.indexOf('#') + 1);
            System.err.println(indent + "        " + conDisp);
        }

        final Map<String, Collection<Attribute>> stmts = extraction.getStatements(ind);
        // A null map skips the statements heading entirely, while an empty map still prints it.
        if (stmts != null) {
            System.err.println(indent + "    statements:");
            for (final Map.Entry<String, Collection<Attribute>> stmtsEntry : stmts.entrySet()) {
                final String pred = stmtsEntry.getKey();
                final String predDisp = pred.substring(pred.indexOf('#') + 1);
                final Collection<Attribute> attrs = stmtsEntry.getValue();
                for (final Attribute attr : attrs) {
                    // Prints one line per attribute, so a predicate with three attributes repeats
                    // its short name three times, left-aligned in 30 columns.
                    System.err.printf(indent + "        %-30s  %s\n", predDisp, attr);
                }
            }
        }

        System.err.println();
    }

    public void dump(final IExtraction extraction) {
        final URI root = extraction.getRootAsset().getPhysicalURI();
        dumpIndividual(extraction, root, "");
        
        final Set<URI> contained = extraction.getAssets();
        for (URI cont : contained) {
            dumpIndividual(extraction, cont, "    ");
        }

        System.err.println();
    }
}
