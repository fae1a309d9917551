/*
 * Lists three case modes; the constants carry no data or behavior here.
 */
package org.tmatesoft.translator.history;

enum CaseMode
{
    LOWER_CASE,
    UPPER_CASE,
    FIRST_LETTER_UPPER_CASE
}
