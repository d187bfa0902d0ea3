/*
 * Supplies a fixed, read-only catalog of formula columns as a saved-column source under the key
 * "bundled". The catalog is built lazily on first access: PresetFactory runs each preset builder
 * once and collects BundledColumn objects into an insertion-ordered map keyed by numeric id, and a
 * single BundledColumnList wraps those values. Lookups of a story points field and a sprint field
 * during that build decide the shape of one preset and whether two others are included. Read
 * methods serve the cached map and list; create, update, delete and move throw
 * UnsupportedOperationException, and the editable and movable checks report false.
 */
package com.almworks.jira.structure.savedcolumn

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.rest.util.ErrorCollection
import com.almworks.structure.commons.util.AttributeUtil
import com.atlassian.jira.issue.fields.FieldManager
import java.util.Locale

/**
 * fieldManager and ghIntegration are plain constructor parameters rather than properties; only the
 * lazy columnsMap initializer captures them, to hand them to PresetFactory.
 */
class BundledColumnSource(private val helper: StructurePluginHelper, fieldManager: FieldManager, ghIntegration: GreenHopperIntegration): SavedColumnSource {

    /**
     * The same constant serves as the source id, the key of the single list and the listKey of
     * every column, so all three always agree.
     */
    override fun getId() = BUNDLED_SOURCE_ID

    /**
     * Every bundled column is readable in any context; the id is not checked here, so an unknown
     * id still reports true while getColumn returns null for it.
     */
    override fun isReadable(id: Long, context: SavedColumnContext) = true

    /**
     * The first call triggers the lazy build of all presets; an id with no preset yields null, as
     * do 3 and 4 for whichever WSJF variant was not built.
     */
    override fun getColumn(id: Long, context: SavedColumnContext) = columnsMap[id]

    /**
     * Context-free variant used without a SavedColumnContext; it returns the same cached list
     * instance as the overload below.
     */
    fun getColumnLists(): List<SavedColumnList> = lists

    override fun getColumnLists(context: SavedColumnContext): List<SavedColumnList> = lists

    /**
     * Matches BundledColumnList.isCreateSupported being false: the catalog is fixed in code and
     * nothing can be added to it.
     */
    override fun createColumn(listKey: String, builder: SavedColumnInputParameters, context: SavedColumnContext): SavedColumn {
        throw UnsupportedOperationException()
    }

    /**
     * Callers are expected to check this before calling updateColumn or deleteColumn, which throw
     * unconditionally.
     */
    override fun isEditable(id: Long, context: SavedColumnContext) = false

    override fun updateColumn(id: Long, input: SavedColumnInputParameters, context: SavedColumnContext) {
        throw UnsupportedOperationException()
    }

    override fun deleteColumn(id: Long, context: SavedColumnContext) {
        throw UnsupportedOperationException()
    }

    override fun isMovable(id: Long, listKey: String?, context: SavedColumnContext?) = false

    override fun isMovable(id: Long, listKey: String?, context: SavedColumnContext?, errorCollection: ErrorCollection?) = false

    override fun moveColumn(id: Long, listKey: String?, context: SavedColumnContext?) {
        throw UnsupportedOperationException()
    }

    /**
     * Kotlin's default lazy mode is synchronized, so the presets are built once per source
     * instance, and the field lookups inside the build use whatever helper.user is current at that
     * first access.
     */
    private val columnsMap by lazy {
        PresetFactory(helper, fieldManager, ghIntegration).createColumns()
    }
    /**
     * Reading columnsMap here forces the column build first; values keep the map's insertion
     * order, so the list shows columns in the order createColumns adds them.
     */
    private val lists by lazy {
        listOf(BundledColumnList(columnsMap.values.toList()))
    }

    /**
     * An inner class so name and description can reach the outer helper; parameters carries the
     * formula, the variable bindings and optional display settings exactly as each preset builds
     * them.
     */
    inner class BundledColumn(override val id: Long,
                              private val nameKey: String,
                              private val descriptionKey: String,
                              override val parameters: Map<String, Any>,
                              private val shouldOpenConfigurator: Boolean = false,
                              private val featured: Boolean = false):
            SavedColumn {

        override val listKey get() = BUNDLED_SOURCE_ID

        /**
         * Evaluated on every read rather than stored, so the text comes from helper.i18n at the
         * time of the call instead of when the column was built.
         */
        override val name: String get() = helper.i18n.getText(nameKey)


        override val description: String get() = helper.i18n.getText(descriptionKey)

        /**
         * Every bundled column reports the same type, since every preset is defined by a formula
         * in its parameters.
         */
        override val type get() = "formula"

        /**
         * True only for the two template WSJF presets, whose formulas reference fields that must
         * be adapted before they are useful.
         */
        override fun shouldOpenConfigurator(): Boolean {
            return shouldOpenConfigurator
        }

        override val isFeatured: Boolean get() {
            return featured
        }

    }

    /**
     * Holds the already-built column list; there is exactly one instance, created by the lazy
     * lists property.
     */
    inner class BundledColumnList(override val columns: List<SavedColumn>): SavedColumnList {

        override val key get() = BUNDLED_SOURCE_ID

        override val name: String get() = helper.i18n.getText("s.w.saved-column.list.bundled")

        override val isCreateSupported get() = false

    }

    companion object {
        const val BUNDLED_SOURCE_ID = "bundled"
    }

    /**
     * Its helper parameter shadows the outer helper inside this class, though the only caller
     * passes the outer one.
     */
    private inner class PresetFactory(private val helper: StructurePluginHelper, private val fieldManager: FieldManager, private val ghIntegration: GreenHopperIntegration) {

        /**
         * Order of the calls below fixes list order, because the LinkedHashMap keeps insertion
         * order. Ids run from 1 to 17, but 3 and 4 are alternatives chosen by wsjfBasic, and 7 and
         * 16 are only added when their field was found, so a build yields between 14 and 16
         * columns.
         */
        fun createColumns(): Map<Long, SavedColumn> {
            val result = linkedMapOf<Long, SavedColumn>()
            // Every built preset is handed to this closure together with the result map; how it
            // inserts them is defined in that class.
            val addIfExists = BundledColumnSourcePresetFactoryCreateColumnsAddClosure(result)
            // Both field lookups run once, up front, so wsjfBasic and the optional presets all see
            // the same result within one build.
            val storyPointsSpec = getStoryPointsSpec()
            val sprintSpec = getSprintSpec()
            addIfExists(bugFixTime())
            addIfExists(bugFixCount())
            addIfExists(wsjfBasic(storyPointsSpec))
            addIfExists(wsjfAlm())
            addIfExists(wsjfSafe())
            // The points-based work ratio needs a story points field to bind, so it is skipped
            // entirely when none was found.
            storyPointsSpec?.let {
                addIfExists(totalWorkRatioPoints(it))
            }
            addIfExists(totalWorkRatioTime())
            addIfExists(totalUnderestimation())
            addIfExists(timeToResolve())
            addIfExists(dueIn())
            addIfExists(timeSinceLastUpdate())
            addIfExists(assigneeCost())
            addIfExists(unresolvedBlockers())
            addIfExists(itemHealth())
            // Added only when the sprint custom field is available from the agile integration.
            sprintSpec?.let {
                addIfExists(tasksSinceSprint(it))
            }
            addIfExists(timeFlagged())

            return result
        }

        /**
         * Ratio of bug time to all time over the sub-tree, counting each item's time spent plus
         * remaining estimate. Example: 6h on tasks and 4h on bugs give 4 / 10 = 0.4, shown by the
         * percentage format with no decimals; when total time is 0 the IF yields no value at all.
         */
        private fun bugFixTime(): SavedColumn {
            return BundledColumn(1, "s.w.formula.preset.bugfixPercent.time",
                    "s.w.formula.preset.bugfixPercent.time.description",
                    mapOf("formula" to """
/* Percentage of time dedicated to bugs
   in the sub-tree. */

/* 1. Introducing variable "total_time", 
   which is a sum of time spent and
   remaining estimates over all sub-issues,
   including the current one.
*/
WITH total_time = 
     SUM { timespent + estimate } : 

/* 2. Using another SUM over sub-issues,
   but now we are counting time on bugs
   only. 
   We also check if total_time > 0 to
   protect against division by zero.
*/
IF total_time > 0 : 
   SUM { IF type='bug' : timespent + estimate } 
   / total_time
"""
                    .trim(),
                    "variables" to mapOf(
                            "type" to variableSpec("issuetype", ValueFormat.TEXT),
                            "timespent" to variableSpec("timespent", ValueFormat.DURATION),
                            "estimate" to variableSpec("timeestimate", ValueFormat.DURATION)),
                    "displayFormat" to mapOf(
                            "type" to "percentage",
                            "rounding" to 0)),
                    featured = true)
        }

        /**
         * Unlike bugFixTime, the formula returns 0 through its ELSE branch when the sub-tree has
         * no issues. Counting only items with itemtype 'issue' in the denominator keeps other rows
         * out of the total: 2 bugs among 8 issues give 0.25.
         */
        private fun bugFixCount(): SavedColumn {
            return BundledColumn(2,
                    "s.w.formula.preset.bugfixPercent.count",
                    "s.w.formula.preset.bugfixPercent.count.description",
                    mapOf("formula" to """
/* Percentage of bugs in the sub-tree. */

/* 1. Introducing variable "total_issues", 
   which is a sum of IF... formula over
   all sub-issues, including the current one.
*/
WITH total_issues = 
     SUM { IF itemtype = 'issue' : 1 } : 

/* 2. Using another SUM over sub-issues,
   but now we are adding 1 for each bug.
   We also check if total_issues > 0 to
   protect against division by zero.
*/
IF total_issues > 0 : 
    SUM { IF type = 'bug' : 1 } / total_issues
ELSE : 
    0
"""
                    .trim(),
                    "variables" to mapOf(
                    "type" to variableSpec("issuetype", ValueFormat.TEXT),
                    "itemtype" to variableSpec("itemtype", ValueFormat.TEXT)),
                    "displayFormat" to mapOf(
                    "type" to "percentage",
                    "rounding" to 0)))
        }

        /**
         * Builds one of two WSJF variants: id 4 with time tracking alone when no story points
         * field exists, otherwise id 3, which adds a storypoints binding and a story-point cost
         * term. Both share the same name keys, so the user sees one WSJF column either way.
         */
        private fun wsjfBasic(storyPointsSpec: AttributeSpec<Number>?): SavedColumn {
            val nameKey = "s.w.formula.preset.wsjf"
            val descriptionKey = "s.w.formula.preset.wsjf.description"

            // Mutable because the story points branch adds one more binding before the map is
            // stored in the column.
            val variables = mutableMapOf(
                    "priority" to variableSpec("priority", ValueFormat.TEXT),
                    "votes" to variableSpec("votes", ValueFormat.NUMBER),
                    "duedate" to variableSpec("duedate", ValueFormat.TIME),
                    "remainingestimate" to variableSpec("timeestimate", ValueFormat.DURATION),
                    "resolution" to variableSpec("resolution", ValueFormat.TEXT),
                    "itemtype" to variableSpec("itemtype", ValueFormat.TEXT),
                    "watches" to variableSpec("watches", ValueFormat.NUMBER)
            )
            val displayFormat = mapOf("type" to "number", "rounding" to 0)

            // Worked example for this variant: priority High gives 80, 2 votes and 10 watches give
            // Interest 1 + 2 + 1 = 4, a due date gives 1.5, and if CALENDAR_HOURS yields 8 then
            // HoursCost = 10 + 8 / 4 = 12, so the result is 100 * 80 * 4 * 1.5 / 13 = 3692.3,
            // shown rounded to 3692. Resolved issues and non-issue rows get no value.
            if (storyPointsSpec == null) {
                val formula = """
/* WSJF - Weighed Shortest Job First.
   The general idea is that we divide
   the profit from doing a task by the 
   associated costs. This metric can be
   used to sort the issues.
*/

/* 1. Assign a numeric value to priority. 
   You might want to edit if you have
   different priority names.
*/
WITH Priority_Value = 
  CASE(Priority;
       'Highest'; 160;
       'High';    80;
       'Medium';  40;
       'Low';     20;
       'Lowest';  10;
                  40) : 

/* 2. Defining a value indicating how
   interesting is the issue for the users.
*/
WITH Interest = 1 + Votes + Watches / 10 : 

/* 3. Will multiply by 1.5 if there's 
   a Due Date set.
*/ 
WITH DueFactor = (IF DueDate: 1.5 ELSE: 1):

/* 4. Define the cost, in hours.
   If the remaining estimate is not set, 
   assume a default of 20 hours.
*/
WITH HoursCost = 
  (IF RemainingEstimate : 
     10 + CALENDAR_HOURS(RemainingEstimate) / 4
   ELSE : 
     20) : 

/* 5. The formula itself:
   Multiply all profit factors and
   divide by costs. We add 1 in 
   denominator to avoid division by zero.
   The IF... checks that we only calculate
   this for unresolved issues.
*/
IF !Resolution AND itemtype = 'issue' : 
   100 * Priority_Value * Interest * DueFactor 
       / (1 + HoursCost)"""
                return BundledColumn(4, nameKey, descriptionKey,
                        mapOf("formula" to formula.trim(), "variables" to variables, "displayFormat" to displayFormat),
                        featured = true)
            } else {
                // Registers the discovered field under the name the formula uses; in this variant
                // DefaultCost supplies 20 only when both the story point cost and the hours cost
                // are empty.
                variables["storypoints"] = variableSpec(storyPointsSpec)
                val formula = """
/* WSJF - Weighed Shortest Job First.
   The general idea is that we divide
   the profit from doing a task by the 
   associated costs. This metric can be
   used to sort the issues.
*/

/* 1. Assign a numeric value to priority. 
   You might want to edit if you have
   different priority names.
*/
WITH Priority_Value = 
  CASE(Priority;
       'Highest'; 160;
       'High';    80;
       'Medium';  40;
       'Low';     20;
       'Lowest';  10;
                  40) : 

/* 2. Defining a value indicating how
   interesting is the issue for the users.
*/
WITH Interest = 1 + Votes + Watches / 10 : 

/* 3. Will multiply by 1.5 if there's 
   a Due Date set.
*/ 
WITH DueFactor = (IF DueDate : 1.5 ELSE : 1) : 

/* 4. Define the cost from time tracking,
   in hours. 
*/
WITH HoursCost = 
  (IF RemainingEstimate : 
     10 + CALENDAR_HOURS(RemainingEstimate) / 4
    ) : 

/* 5. Derive cost from story points. */
WITH StoryPointCost = 
  (IF StoryPoints : 10 + StoryPoints / 4) : 

/* 6. Define default cost in case
   there are no estimations in story point
   nor in time tracking fields.
*/
WITH DefaultCost = 
  (IF !StoryPointCost AND !HoursCost: 20) : 

/* 7. The formula itself:
   Multiply all profit factors and
   divide by costs. We add 1 in 
   denominator to avoid division by zero.
   The IF... checks that we only calculate
   this for unresolved issues.
*/
IF !Resolution AND itemtype = 'issue' : 
   100 * Priority_Value * Interest * DueFactor 
       / (1 + HoursCost + StoryPointCost + DefaultCost)"""
                return BundledColumn(3, nameKey, descriptionKey,
                        mapOf("formula" to formula.trim(), "variables" to variables, "displayFormat" to displayFormat),
                        featured = true)
            }
        }

        /**
         * Template preset: the formula names fields such as Benefit, Pain and Risk, yet only
         * itemtype is bound in variables, and shouldOpenConfigurator asks for the configurator so
         * the user can map them. Each CASE ends with a fallback value, so an unmatched or empty
         * field still produces a number.
         */
        private fun wsjfAlm(): SavedColumn {
            val formula ="""
/* WSJF - Weighed Shortest Job First.
   The general idea is that we divide
   the profit from doing a task by the 
   associated costs. This metric can be
   used to sort the issues.

   This formula is a template, based on 
   how the metric is calculated at 
   Acme. We have a lot of custom
   fields that we use to categorize the
   issues and come up with the priority
   number.

   You need to adjust it to whatever
   fields you are using. Alternatively,
   use WSJF (Basic) column.
*/

/* PROFIT FACTORS - the "Bang" */

/* How much new benefit will software
   provide to the users if this is solved? */

WITH Benefit_Value = 
  CASE(Benefit, "Low", 1, "Medium", 2, "High", 5, 0) : 

/* How much pain do the users have 
   because this is not solved? */

WITH Pain_Value = 
  CASE(Pain, "Low", 1, "Medium", 3, "High", 6, 0) : 

/* How helpful this feature would be
   for marketing the product? */

WITH Marketing_Value = 
  CASE(Marketability, "Medium", 1, "High", 4, 0) : 

/* How big is the percentage of the users
   that will be affected by this? */

WITH Impact_Factor = 
  CASE(Impact, "Low", 0.8, "Medium", 1.2, "High", 2, 1) : 

/* COST FACTORS - the "Buck" */

/* How much effort is needed to complete
   this? */

WITH Cost_Value = 
  CASE(Cost, "Low", 1, "Medium", 1.5, "High", 3, 2) : 

/* How large is the risk that other
   values, like Cost, will change along
   the way? */
 
WITH Risk_Factor = 
  CASE(Risk, "Low", 1, "Medium", 1.5, "High", 3, 2) : 

/* How well does the team understand
   what exactly needs to be done? */

WITH Clarity_Factor = 
  CASE(Clarity, "Medium", 1, "High", 0.9, 1.5) : 

/* FINAL CALCULATION */

/* The good: */
WITH Bang = 
  (1 + Benefit_Value + Pain_Value + Marketing_Value)
  * Impact_Factor : 

/* The bad: */
WITH Buck = 
  1 + Cost_Value * Risk_Factor * Clarity_Factor : 

/* And the formula: */
IF itemtype = 'issue' : 100 * Bang / Buck""".trim()
            return BundledColumn(5,
                    "s.w.formula.preset.wsjf.alm",
                    "s.w.formula.preset.wsjf.alm.description",
                    mapOf("formula" to formula,
                            "variables" to mapOf("itemtype" to variableSpec("itemtype", ValueFormat.TEXT)),
                            "displayFormat" to mapOf("type" to "number", "rounding" to 0)),
                    shouldOpenConfigurator = true)
        }

        /**
         * Template following the Scaled Agile WSJF definition; the *_Field_Or_Expression names are
         * placeholders the user replaces, no variables map is supplied, and the result shows two
         * decimals. The JobSize > 0 guard leaves the cell empty instead of dividing by zero.
         */
        private fun wsjfSafe(): SavedColumn {
            val formula = """
/* WSJF - Weighed Shortest Job First.
   The general idea is that we divide
   the profit from doing a task by the 
   associated costs. This metric can be
   used to sort the issues.

   This formula is a template based
   on Scaled Agile framework. You need
   to define the variables below based
   on your issue fields.

   See http://www.scaledagileframework.com/wsjf/
   for more information.
*/

WITH JobSize = 
  Size_Field_Or_Expression : 

WITH UserBusinessValue = 
  Value_Field_Or_Expression : 

WITH TimeCriticality = 
  Criticality_Field_Or_Expression : 

WITH RiskReduction = 
  RiskReduction_Field_Or_Expression : 

WITH OpportunityEnablement = 
  Opportunity_Field_Or_Expression : 

WITH Cost_Of_Delay = 
  UserBusinessValue + TimeCriticality
  + (RiskReduction | OpportunityEnablement) : 

IF JobSize > 0: Cost_Of_Delay / JobSize""".trim()

            return BundledColumn(6,
                    "s.w.formula.preset.wsjf.safe",
                    "s.w.formula.preset.wsjf.safe.description",
                    mapOf("formula" to formula,
                            "displayFormat" to mapOf("type" to "number", "rounding" to 2)),
                    shouldOpenConfigurator = true)
        }

        /**
         * Share of story points on resolved issues over all story points in the sub-tree. Example:
         * 5 of 20 points resolved gives 0.25, displayed as a percentage with one decimal.
         */
        private fun totalWorkRatioPoints(storyPointsSpec: AttributeSpec<Number>): SavedColumn {
            return BundledColumn(7, "s.w.formula.preset.wr.points",
                    "s.w.formula.preset.wr.points.description",
                    mapOf("formula" to """
/* Calculates the percentage of completed
   work in the sub-tree, measured in
   story points. */

WITH TotalPoints = SUM { storypoints } : 

/* Calculate SUM of story points but
   only counting issues that have 
   non-empty Resolution field: */

WITH TotalResolvedPoints =
  SUM { IF resolution : storypoints } : 

IF TotalPoints > 0 : 
   TotalResolvedPoints / TotalPoints"""
                    .trim(),
                    "variables" to mapOf(
                    "storypoints" to variableSpec(storyPointsSpec),
                    "resolution" to variableSpec("resolution", ValueFormat.TEXT)),
                    "displayFormat" to mapOf(
                    "type" to "percentage",
                    "rounding" to 1)))
        }

        /**
         * Completion measured by time: spent over spent plus remaining. Example: 30h spent and 10h
         * remaining give 30 / 40 = 0.75.
         */
        private fun totalWorkRatioTime(): SavedColumn {
            return BundledColumn(8,
                    "s.w.formula.preset.wr.time",
                    "s.w.formula.preset.wr.time.description",
                    mapOf("formula" to """
/* Calculates the percentage of completed
   work in the sub-tree, based on time
   tracking fields (Time Spent and 
   Remaining Estimate). */

WITH Total_Spent = 
  SUM { timespent } : 

WITH Total_Remaining = 
  SUM { estimate } : 

WITH Total_Time = 
  Total_Spent + Total_Remaining : 

IF Total_Time > 0 : 
   Total_Spent / Total_Time"""
                    .trim(),
                    "variables" to mapOf("timespent" to variableSpec("timespent", ValueFormat.DURATION),
                    "estimate" to variableSpec("timeestimate", ValueFormat.DURATION)),
                    "displayFormat" to mapOf("type" to "percentage", "rounding" to 1)))
        }

        /**
         * Relative overrun of actual cost against the original estimate. Example: an original
         * estimate of 10h against 8h spent plus 4h remaining gives (12 - 10) / 10 = 0.2; a
         * negative result means the work came in under the estimate.
         */
        private fun totalUnderestimation(): SavedColumn {
            return BundledColumn(9,
                    "s.w.formula.preset.time.underestimation",
                    "s.w.formula.preset.time.underestimation.description",
                    mapOf("formula" to """
/* Measures how badly was the original
   estimate off target, by % of the
   original estimate. Uses time tracking
   fields.
*/

WITH Original_Cost =
  SUM { original_estimate } : 

WITH Factual_Cost = 
  SUM { timespent + remaining } : 

WITH Overspending = 
  Factual_Cost - Original_Cost : 

IF Original_Cost > 0 : 
   Overspending / Original_Cost"""
                    .trim(),
                    "variables" to mapOf("timespent" to variableSpec("timespent", ValueFormat.DURATION),
                    "remaining" to variableSpec("timeestimate", ValueFormat.DURATION),
                    "original_estimate" to variableSpec("timeoriginalestimate", ValueFormat.DURATION)),
                    "displayFormat" to mapOf("type" to "percentage", "rounding" to 1)))
        }

        /**
         * The workTime false setting in displayFormat shows the elapsed duration rather than
         * working time; unresolved items get no value because of the IF.
         */
        private fun timeToResolve(): SavedColumn {
            return BundledColumn(10,
                    "s.w.formula.preset.time.ttr",
                    "s.w.formula.preset.time.ttr.description",
                    mapOf("formula" to """
/* Shows how much it took to resolve
   the issue. Displays value only if
   Resolved field is not empty. 
*/

IF Resolved : Resolved - Created"""
                    .trim(),
                    "variables" to mapOf("resolved" to variableSpec("resolutiondate", ValueFormat.TIME),
                    "created" to variableSpec("created", ValueFormat.TIME)),
                    "displayFormat" to mapOf(
                    "type" to "duration",
                    "workTime" to false)))
        }

        /**
         * Yields a duration while the due date lies ahead and the text 'Overdue' once it has
         * passed, so the same column can hold either kind of value.
         */
        private fun dueIn(): SavedColumn {
            return BundledColumn(11, "s.w.formula.preset.time.duein",
                    "s.w.formula.preset.time.duein.description",
                    mapOf("formula" to """
/* Displays how much time is left before
   the issue is due. 
*/

IF duedate : 
   WITH Time_Left = duedate - NOW() : 
   IF Time_Left > 0 : 
      Time_Left
   ELSE : 
      'Overdue'"""
                    .trim(),
                    "variables" to mapOf(
                    "duedate" to variableSpec("duedate", ValueFormat.TIME)),
                    "displayFormat" to mapOf(
                    "type" to "duration",
                    "workTime" to false)))
        }

        /**
         * NOW() is evaluated when the formula runs, so the value keeps growing until the issue is
         * updated again.
         */
        private fun timeSinceLastUpdate(): SavedColumn {
            return BundledColumn(12, "s.w.formula.preset.time.tslu",
                    "s.w.formula.preset.time.tslu.description",
                    mapOf("formula" to """
/* Displays how much time has passed 
   since the last update of the issue. 
*/

IF Updated : NOW() - Updated

/* Note that although issues always have
   Updated value, we use IF... to avoid
   calculating nonsensical values for 
   non-issues. */"""
                    .trim(),
                    "variables" to mapOf(
                    "updated" to variableSpec("updated", ValueFormat.TIME)),
                    "displayFormat" to mapOf(
                    "type" to "duration",
                    "workTime" to false)))
        }

        /**
         * The rate comes from a user-property attribute whose userKey parameter is itself a nested
         * variable spec on the assignee, read under the property name "Hourly Rate". No
         * displayFormat is set; instead the parameters carry aggregate, distinct and forestSpec
         * settings for the formula engine.
         */
        private fun assigneeCost(): SavedColumn {
            return BundledColumn(13,
                    "s.w.formula.preset.time.cost-assignee",
                    "s.w.formula.preset.time.cost-assignee.description",
                    mapOf("formula" to """
/* Calculates cost of work based on 
   time tracking fields and the hourly
   rate of the assignee, defined in
   user properties as "Hourly Rate" 
   custom property. 
*/

IF Assignee AND Rate : 
   WITH Total_Time = 
      RemainingEstimate + TimeSpent : 
   IF Total_Time > 0 : 
      Rate * CALENDAR_HOURS(Total_Time)"""
                    .trim(),
                    "variables" to mapOf("assignee" to variableSpec("assignee", ValueFormat.TEXT),
                    "remainingestimate" to variableSpec("timeestimate", ValueFormat.DURATION),
                    "timespent" to variableSpec("timespent", ValueFormat.DURATION),
                    "rate" to variableSpec("user-property", ValueFormat.TEXT, mapOf("userKey" to mapOf("id" to "assignee", "format" to "text"), "propertyName" to "Hourly Rate"))),
                    "aggregate" to "sum",
                    "distinct" to true,
                    "forestSpec" to "displayed"))
        }

        /**
         * Walks the item's link objects and keeps those of type "blocks" that point at this item
         * and whose source has no resolution, returning the source items; both variables use
         * ValueFormat.ANY because they carry objects rather than plain values, and no
         * displayFormat is set.
         */
        private fun unresolvedBlockers(): SavedColumn {
            return BundledColumn(14,
                "s.w.formula.preset.unresolved-blockers",
                "s.w.formula.preset.unresolved-blockers.description",
                mapOf(
                    "formula" to """
/* Displays all issues that block the current issue
   and are unresolved.
*/
issueLinks
  .FILTER($.type = "blocks" AND $.destination = this AND !$.source.resolution)
  .source""".trim(),
                    "variables" to mapOf("issuelinks" to variableSpec("issuelinkobjects", ValueFormat.ANY),
                        "this" to variableSpec("item", ValueFormat.ANY))
                )
            )
        }

        /**
         * The formula uses ${'"'} and ${'$'} because a Kotlin raw string has no escapes: they emit
         * a literal quote and dollar sign, giving the formula its own triple-quoted string and
         * $-interpolation without Kotlin substituting anything. Thresholds are strict: progress
         * 0.8 gives "Great", 0.5 gives "OK", and exactly 0.3 falls through to "At Risk". The
         * progress variable is based on time tracking, includes the item itself and counts
         * resolved items as complete.
         */
        private fun itemHealth(): SavedColumn {
            return BundledColumn(15,
                "s.w.formula.preset.item-health",
                "s.w.formula.preset.item-health.description",
                mapOf(
                    "formula" to """
/* Shows item health state based on 
   issues progress by time tracking.
*/

/* User function that formats health status
   using wiki markup.
*/
WITH renderStatus(bgColor, iconId, status, padding) =
  ""${'"'}{panel:borderStyle=solid|borderColor=white|bgColor=#${'$'}bgColor}!https://static.acme.example/.files/weath_${'$'}iconId.png|width=20,height=20!!https://static.acme.example/.files/Spacer.gif|width=${'$'}padding!{color:white}*${'$'}status*{color}!https://static.acme.example/.files/Spacer.gif|width=${'$'}padding!{panel}""${'"'} :

IF progress > 0.7 :
  renderStatus("59B161", "icn-01", "Great", 12)
ELSE IF progress > 0.3 :
  renderStatus("FFAF00", "icn-02", "OK", 21)
ELSE :
  renderStatus("EF4B59", "icn-03", "At Risk", 7)""".trim(),
                    "variables" to mapOf(
                        "progress" to variableSpec("progress",
                            ValueFormat.NUMBER,
                            mapOf("basedOn" to "timetracking",
                                "includeSelf" to true,
                                "resolvedComplete" to true))
                    ),
                    "displayFormat" to mapOf(
                        "type" to "wiki"
                    )
                )
            )
        }

        /**
         * Adds 1 for each item whose most recent change to the sprint field has a timestamp later
         * than the start date of the sprint picked by UMAX from its sprint values, then sums over
         * the sub-tree.
         */
        private fun tasksSinceSprint(sprintSpec: AttributeSpec<String>): SavedColumn {
            return BundledColumn(16,
                "s.w.formula.preset.tasks-since-sprint",
                "s.w.formula.preset.tasks-since-sprint.description",
                mapOf(
                    "formula" to """
/* Calculates the number of tasks added
   since the last sprint began.
*/

SUM {
  IF history.changes
    .FILTER($.field = "sprint")
    .LAST()
    .changeGroup.timestamp > sprint.UMAX().startDate : 1
}""".trim(),
                    "variables" to mapOf("history" to variableSpec("history", ValueFormat.ANY),
                         "sprint" to variableSpec(sprintSpec)),
                    "displayFormat" to mapOf("type" to "number", "rounding" to 0)
                )
            )
        }

        /**
         * Pairs the i-th switch to "Impediment" with the i-th switch to empty and sums the gaps; a
         * switch-on without a matching switch-off is measured to NOW(). Example: flagged at t1,
         * cleared at t2 and flagged again at t3 gives (t2 - t1) + (now - t3). Items never flagged
         * get no value.
         */
        private fun timeFlagged(): SavedColumn {
            return BundledColumn(17,
                "s.w.formula.preset.time-flagged",
                "s.w.formula.preset.time-flagged.description",
                mapOf(
                    "formula" to """
/* Calculates the total time when
   a task was flagged.
*/   
  
/* User function that returns an array of
   timestamps when issue "flagged" custom field 
   was changed to a given value. The custom field 
   has "Impediment" value when a task is flagged 
   and an empty value otherwise.
*/
WITH flag_change_times(value) =
  history.changes
    .FILTER($.field = "flagged")
    .FILTER($.to = value)
    .changeGroup.time :

WITH flag_on_times = flag_change_times("Impediment") :
WITH flag_off_times = flag_change_times("") :

/* The issue could be flagged several times
   so we need to sum all the transitions.
   If the flag hasn't been cleared, we calculate 
   flagged interval from the current point in time.   
*/
IF flag_on_times.SIZE() > 0 :
  WITH now = NOW() :
  INDEXES(flag_on_times)
    .MAP(index -> DEFAULT(flag_off_times.GET(index), now) - flag_on_times.GET(index))
    .SUM()""".trim(),
                    "variables" to mapOf("history" to variableSpec("history", ValueFormat.ANY)),
                    "displayFormat" to mapOf("type" to "duration", "workTime" to false)
                )
            )
        }

        private fun getStoryPointsSpec(): AttributeSpec<Number>? {
            // Matches a field named "Story Points", ignoring case, spaces and punctuation
            val storyPointsField = fieldManager.getAvailableNavigableFields(helper.user).firstOrNull {
                // Example: "Story Points", "story-points" and "StoryPoints" all reduce to
                // "storypoints"; when several fields match, the first one in the order returned
                // for the current user wins, and with none the story-point presets are left out.
                field -> field.name.lowercase(Locale.US).filter { it.isLetterOrDigit() } == "storypoints" }
                ?: return null

            // The field is bound as a NUMBER attribute, matching the AttributeSpec<Number> type
            // that wsjfBasic and totalWorkRatioPoints expect.
            return AttributeUtil.convertIssueFieldIdToAttributeSpec(storyPointsField.id, ValueFormat.NUMBER)
        }

        /**
         * Returns null when the integration exposes no sprint custom field, which makes
         * createColumns skip tasksSinceSprint.
         */
        private fun getSprintSpec(): AttributeSpec<String>? =
            ghIntegration.sprintCustomField?.let {
                AttributeUtil.convertIssueFieldIdToAttributeSpec(it.id, ValueFormat.TEXT)
            }

        /**
         * Lets a discovered field spec be bound directly by copying its id, format and parameter
         * map into the generic form below.
         */
        private fun <T> variableSpec(customFieldSpec: AttributeSpec<T>) =
            variableSpec(customFieldSpec.id, customFieldSpec.format, customFieldSpec.paramsMap)

        /**
         * Produces the plain map stored under each formula variable: the attribute id, the
         * format's formatId and, only when params is non-null, a "params" entry, so presets
         * without parameters carry no such key.
         */
        private fun <T> variableSpec(id: String, format: ValueFormat<T>, params: Map<String, Any>? = null): Map<String, Any> =
            mutableMapOf<String, Any>("id" to id, "format" to format.formatId).apply {
                if (params != null) {
                    put("params", params)
                }
            }
    }
}
