/*
 * Reuses VisitActivity unchanged under its own activity class.
 */
package com.galdetro.ffm;

public class QuestionnaireActivity extends VisitActivity {
}
