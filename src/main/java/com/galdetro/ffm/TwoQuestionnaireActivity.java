package com.galdetro.ffm;

/**
 * The questionnaires tab when LegalActivity is the entry screen: behaves as
 * QuestionnaireActivity, and VisitActivity and MainActivity tell the two apart by type.
 */
public class TwoQuestionnaireActivity extends QuestionnaireActivity {
}
