/*
 * Builds the list of ready-made formula presets offered for formula columns, each one a
 * FormulaPreset holding an id, a localized name and description, a commented formula, a compact
 * normalized copy of that formula, variable bindings to attributes, and display parameters.
 * getPresets first asks the Jira field manager for a story points field and the agile integration
 * for a sprint field, then calls one builder per preset in a fixed order. The two lookups decide
 * whether the points-based presets and the sprint preset are included. Every builder reads its
 * texts through helper.i18n, so the names follow the current user's locale.
 */
package com.almworks.jira.structure.preset

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.util.AttributeUtil
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.issue.fields.NavigableField
import java.util.Locale

/**
 * Keeps no state besides the three injected services, so each getPresets call rebuilds every
 * preset and repeats both field lookups for the current user.
 */
class DefaultFormulaPresets(private val helper: StructurePluginHelper, private val fieldManager: FieldManager, private val ghIntegration: GreenHopperIntegration) {
    /**
     * Returns the presets in the order they are added. The list has 14 entries when neither a
     * story points field nor a sprint field is found, and 16 when both are.
     */
    fun getPresets(): List<FormulaPreset> {
        // Both specs are resolved once up front and passed into the builders that need them, so
        // the field lookup runs once per call.
        val storyPointsSpec = getStoryPointsSpec()
        val sprintSpec = getSprintSpec()
        val presets = mutableListOf<FormulaPreset>()
        presets.add(bugFixTime())
        presets.add(bugFixCount())
        presets.add(wsjfBasic(storyPointsSpec))
        presets.add(wsjfAlm())
        presets.add(wsjfSafe())
        // The points-based work ratio takes a non-null spec, so it is added only when a story
        // points field was found. The time-based ratio below is always added.
        if (storyPointsSpec != null) presets.add(totalWorkRatioPoints(storyPointsSpec))
        presets.add(totalWorkRatioTime())
        presets.add(totalUnderestimation())
        presets.add(timeToResolve())
        presets.add(dueIn())
        presets.add(timeSinceLastUpdate())
        presets.add(assigneeCost())
        presets.add(unresolvedBlockers())
        presets.add(itemHealth())
        // tasksSinceSprint needs a spec for the sprint field, so it is skipped when the agile
        // integration exposes no sprint custom field.
        if (sprintSpec != null) presets.add(tasksSinceSprint(sprintSpec))
        presets.add(timeFlagged())
        return presets
    }

    /**
     * Ratio of time spent plus remaining estimate on bugs to the same total over the whole
     * sub-tree. For example, a sub-tree with 10h in total, 4h of it on bugs, gives 0.4, shown as a
     * percentage with no decimals. Unlike bugfix-count, the IF has no ELSE branch when total_time
     * is not positive. This preset is marked featured.
     */
    private fun bugFixTime() = FormulaPreset(
        "bugfix-time",
        helper.i18n.getText("s.w.formula.preset.bugfixPercent.time"),
        helper.i18n.getText("s.w.formula.preset.bugfixPercent.time.description"),
        """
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
               / total_time""".trimIndent(),
        """with total_time=sum{sum(timespent,estimate)}:if(gt(total_time,0),div(sum{if(eq(type,"bug"),sum(timespent,estimate))},total_time))""",
        mapOf(
            "type" to AttributeSpec("issuetype", ValueFormat.TEXT),
            "timespent" to AttributeSpec("timespent", ValueFormat.DURATION),
            "estimate" to AttributeSpec("timeestimate", ValueFormat.DURATION)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "percentage", "rounding" to 0)
        ),
        featured = true
    )

    /**
     * Counts bugs against all items whose itemtype is 'issue', adding 1 per matching item. With 8
     * issues of which 2 are bugs the result is 0.25. When the sub-tree holds no issues, the ELSE
     * branch returns 0.
     */
    private fun bugFixCount() = FormulaPreset(
        "bugfix-count",
        helper.i18n.getText("s.w.formula.preset.bugfixPercent.count"),
        helper.i18n.getText("s.w.formula.preset.bugfixPercent.count.description"),
        """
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
                0""".trimIndent(),
        """with total_issues=sum{if(eq(itemtype,"issue"),1)}:if(gt(total_issues,0),div(sum{if(eq(type,"bug"),1)},total_issues),0)""",
        mapOf(
            "type" to AttributeSpec("issuetype", ValueFormat.TEXT),
            "itemtype" to AttributeSpec("itemtype", ValueFormat.TEXT)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "percentage", "rounding" to 0)
        )
    )

    /**
     * Picks one of two WSJF formulas depending on whether a story points field exists. The two
     * variants get different ids, so exactly one of them is in the list that getPresets returns.
     */
    private fun wsjfBasic(storyPointsSpec: AttributeSpec<Number>?): FormulaPreset {
        val name = helper.i18n.getText("s.w.formula.preset.wsjf")
        val description = helper.i18n.getText("s.w.formula.preset.wsjf.description")
        // Mutable because the story points binding is added below only in the points variant. Both
        // variants share the other seven bindings.
        val variables: MutableMap<String, AttributeSpec<*>> = mutableMapOf(
            "priority" to AttributeSpec("priority", ValueFormat.TEXT),
            "votes" to AttributeSpec("votes", ValueFormat.NUMBER),
            "duedate" to AttributeSpec("duedate", ValueFormat.TIME),
            "remainingestimate" to AttributeSpec("timeestimate", ValueFormat.DURATION),
            "resolution" to AttributeSpec("resolution", ValueFormat.TEXT),
            "itemtype" to AttributeSpec("itemtype", ValueFormat.TEXT),
            "watches" to AttributeSpec("watches", ValueFormat.NUMBER)
        )
        // Both variants show a plain number rounded to whole units.
        val params = mapOf(
            "displayFormat" to mapOf("type" to "number", "rounding" to 0)
        )
        // Worked example for both variants: priority 'High' gives 80, 2 votes and 10 watches give
        // Interest 1 + 2 + 10/10 = 4, and a due date gives DueFactor 1.5. With an 8h remaining
        // estimate, HoursCost is 10 + 8/4 = 12, so the result is 100 * 80 * 4 * 1.5 / (1 + 12),
        // about 3692.
        if (storyPointsSpec != null) {
            variables["storypoints"] = storyPointsSpec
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
                       / (1 + HoursCost + StoryPointCost + DefaultCost)""".trimIndent()
            // Mirrors the commented formula in lowercase function-call form. The points variant
            // has no ELSE for HoursCost or StoryPointCost, and DefaultCost supplies 20 only when
            // both costs are empty.
            val normalizedFormula = """with priority_value=case(priority,"Highest",160,"High",80,"Medium",40,"Low",20,"Lowest",10,40):with interest=sum(1,votes,div(watches,10)):with duefactor=if(duedate,1.5,1):with hourscost=if(remainingestimate,sum(10,div(calendar_hours(remainingestimate),4))):with storypointcost=if(storypoints,sum(10,div(storypoints,4))):with defaultcost=if(and(not(storypointcost),not(hourscost)),20):if(and(not(resolution),eq(itemtype,"issue")),div(mul(100,priority_value,interest,duefactor),sum(1,hourscost,storypointcost,defaultcost)))"""
            // Passed positionally, so the arguments must stay in the constructor's order: id,
            // name, description, formula, normalized formula, variables, params.
            return FormulaPreset("wsjf-basic-storypoints", name, description, formula, normalizedFormula, variables, params, featured = true)
        } else {
            // Without story points, a missing remaining estimate makes HoursCost 20. In the
            // example above without an estimate, the denominator becomes 21 and the result is 100
            // * 80 * 4 * 1.5 / 21, about 2286.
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
                       / (1 + HoursCost)""".trimIndent()
            // The hours-only normalized form includes the ELSE value 20 as a third if argument and
            // divides by sum(1, hourscost).
            val normalizedFormula = """with priority_value=case(priority,"Highest",160,"High",80,"Medium",40,"Low",20,"Lowest",10,40):with interest=sum(1,votes,div(watches,10)):with duefactor=if(duedate,1.5,1):with hourscost=if(remainingestimate,sum(10,div(calendar_hours(remainingestimate),4)),20):if(and(not(resolution),eq(itemtype,"issue")),div(mul(100,priority_value,interest,duefactor),sum(1,hourscost)))"""
            // The variables map here has no storypoints entry, because the binding was added only
            // in the other branch.
            return FormulaPreset("wsjf-basic-hours", name, description, formula, normalizedFormula, variables, params, featured = true)
        }
    }

    /**
     * Scores issues as Bang / Buck from CASE tables over several custom field values. Example:
     * Benefit 'High' 5, Pain 'Medium' 3, no Marketability 0 and Impact 'Medium' 1.2 give Bang (1 +
     * 5 + 3 + 0) * 1.2 = 10.8. Cost 'Low' 1, no Risk (default 2) and Clarity 'High' 0.9 give Buck
     * 1 + 1 * 2 * 0.9 = 2.8, so the result is 100 * 10.8 / 2.8, about 386. Only itemtype is bound
     * in the variables map.
     */
    private fun wsjfAlm() = FormulaPreset(
        "wsjf-alm",
        helper.i18n.getText("s.w.formula.preset.wsjf.alm"),
        helper.i18n.getText("s.w.formula.preset.wsjf.alm.description"),
        """
            /* WSJF - Weighed Shortest Job First.
               The general idea is that we divide
               the profit from doing a task by the 
               associated costs. This metric can be
               used to sort the issues.

               This formula is a template, based on 
               how the metric is calculated at 
               Acme Labs. We have a lot of custom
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
            IF itemtype = 'issue' : 100 * Bang / Buck""".trimIndent(),
        """with benefit_value=case(benefit,"Low",1,"Medium",2,"High",5,0):with pain_value=case(pain,"Low",1,"Medium",3,"High",6,0):with marketing_value=case(marketability,"Medium",1,"High",4,0):with impact_factor=case(impact,"Low",0.8,"Medium",1.2,"High",2,1):with cost_value=case(cost,"Low",1,"Medium",1.5,"High",3,2):with risk_factor=case(risk,"Low",1,"Medium",1.5,"High",3,2):with clarity_factor=case(clarity,"Medium",1,"High",0.9,1.5):with bang=mul(sum(1,benefit_value,pain_value,marketing_value),impact_factor):with buck=sum(1,mul(cost_value,risk_factor,clarity_factor)):if(eq(itemtype,"issue"),div(mul(100,bang),buck))""",
        mapOf(
            "itemtype" to AttributeSpec("itemtype", ValueFormat.TEXT)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "number", "rounding" to 0)
        ),
        true
    )

    /**
     * Builds cost of delay from five named terms and divides it by JobSize only when JobSize is
     * above 0, shown with 2 decimals. It passes no variables map and uses named arguments for
     * params and shouldOpenConfigurator, which is set to true only here.
     */
    private fun wsjfSafe() = FormulaPreset(
        "wsjf-safe",
        helper.i18n.getText("s.w.formula.preset.wsjf.safe"),
        helper.i18n.getText("s.w.formula.preset.wsjf.safe.description"),
        """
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

            IF JobSize > 0: Cost_Of_Delay / JobSize""".trimIndent(),
        """with jobsize=size_field_or_expression:with userbusinessvalue=value_field_or_expression:with timecriticality=criticality_field_or_expression:with riskreduction=riskreduction_field_or_expression:with opportunityenablement=opportunity_field_or_expression:with cost_of_delay=sum(userbusinessvalue,timecriticality,or(riskreduction,opportunityenablement)):if(gt(jobsize,0),div(cost_of_delay,jobsize))""",
        params = mapOf(
            "displayFormat" to mapOf("type" to "number", "rounding" to 2)
        ),
        shouldOpenConfigurator = true
    )

    /**
     * Ratio of story points on resolved items to all story points in the sub-tree. For example, 5
     * resolved points out of 20 gives 0.25, shown as 25.0%. Without an ELSE, a sub-tree with no
     * points gets no value.
     */
    private fun totalWorkRatioPoints(storyPointsSpec: AttributeSpec<Number>) = FormulaPreset(
        "twr-points",
        helper.i18n.getText("s.w.formula.preset.wr.points"),
        helper.i18n.getText("s.w.formula.preset.wr.points.description"),
        """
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
               TotalResolvedPoints / TotalPoints""".trimIndent(),
        """with totalpoints=sum{storypoints}:with totalresolvedpoints=sum{if(resolution,storypoints)}:if(gt(totalpoints,0),div(totalresolvedpoints,totalpoints))""",
        mapOf(
            "storypoints" to storyPointsSpec,
            "resolution" to AttributeSpec("resolution", ValueFormat.TEXT)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "percentage", "rounding" to 1)
        )
    )

    /**
     * Sums time spent and remaining estimate separately across the sub-tree, then divides spent by
     * their total. 6h spent with 2h remaining gives 0.75. Durations are bound with the DURATION
     * format so they can be added and divided as numbers.
     */
    private fun totalWorkRatioTime() = FormulaPreset(
        "twr-time",
        helper.i18n.getText("s.w.formula.preset.wr.time"),
        helper.i18n.getText("s.w.formula.preset.wr.time.description"),
        """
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
               Total_Spent / Total_Time""".trimIndent(),
        """with total_spent=sum{timespent}:with total_remaining=sum{estimate}:with total_time=sum(total_spent,total_remaining):if(gt(total_time,0),div(total_spent,total_time))""",
        mapOf(
            "timespent" to AttributeSpec("timespent", ValueFormat.DURATION),
            "estimate" to AttributeSpec("timeestimate", ValueFormat.DURATION)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "percentage", "rounding" to 1)
        )
    )

    /**
     * Compares actual cost (spent plus remaining) with the original estimate over the sub-tree.
     * With a 10h original estimate, 9h spent and 6h remaining, overspending is 5h and the result
     * is 0.5, shown as 50.0%. Finishing under the estimate gives a negative value.
     */
    private fun totalUnderestimation() = FormulaPreset(
        "underestimation",
        helper.i18n.getText("s.w.formula.preset.time.underestimation"),
        helper.i18n.getText("s.w.formula.preset.time.underestimation.description"),
        """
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
               Overspending / Original_Cost""".trimIndent(),
        """with original_cost=sum{original_estimate}:with factual_cost=sum{sum(timespent,remaining)}:with overspending=minus(factual_cost,original_cost):if(gt(original_cost,0),div(overspending,original_cost))""",
        mapOf(
            "timespent" to AttributeSpec("timespent", ValueFormat.DURATION),
            "remaining" to AttributeSpec("timeestimate", ValueFormat.DURATION),
            "original_estimate" to AttributeSpec("timeoriginalestimate", ValueFormat.DURATION)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "percentage", "rounding" to 1)
        )
    )

    /**
     * Subtracting two TIME values yields a duration, shown in calendar time because workTime is
     * false. Items with an empty resolution date get no value.
     */
    private fun timeToResolve() = FormulaPreset(
        "ttr",
        helper.i18n.getText("s.w.formula.preset.time.ttr"),
        helper.i18n.getText("s.w.formula.preset.time.ttr.description"),
        """
            /* Shows how much it took to resolve
               the issue. Displays value only if
               Resolved field is not empty. 
            */

            IF Resolved : Resolved - Created""".trimIndent(),
        """if(resolved,minus(resolved,created))""",
        mapOf(
            "resolved" to AttributeSpec("resolutiondate", ValueFormat.TIME),
            "created" to AttributeSpec("created", ValueFormat.TIME)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "duration", "workTime" to false)
        )
    )

    /**
     * Returns either a duration or the text 'Overdue', so the column mixes value types. The WITH
     * binds Time_Left inside the IF branch, so NOW() is evaluated only for items with a due date.
     */
    private fun dueIn() = FormulaPreset(
        "duein",
        helper.i18n.getText("s.w.formula.preset.time.duein"),
        helper.i18n.getText("s.w.formula.preset.time.duein.description"),
        """
            /* Displays how much time is left before
               the issue is due. 
            */

            IF duedate : 
               WITH Time_Left = duedate - NOW() : 
               IF Time_Left > 0 : 
                  Time_Left
               ELSE : 
                  'Overdue'""".trimIndent(),
        """if(duedate,with time_left=minus(duedate,now()):if(gt(time_left,0),time_left,"Overdue"))""",
        mapOf(
            "duedate" to AttributeSpec("duedate", ValueFormat.TIME)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "duration", "workTime" to false)
        )
    )

    /**
     * Elapsed time since the item's last update, in calendar time. Items with no Updated value get
     * nothing.
     */
    private fun timeSinceLastUpdate() = FormulaPreset(
        "tslu",
        helper.i18n.getText("s.w.formula.preset.time.tslu"),
        helper.i18n.getText("s.w.formula.preset.time.tslu.description"),
        """
            /* Displays how much time has passed 
               since the last update of the issue. 
            */

            IF Updated : NOW() - Updated

            /* Note that although issues always have
               Updated value, we use IF... to avoid
               calculating nonsensical values for 
               non-issues. */""".trimIndent(),
        """if(updated,minus(now(),updated))""",
        mapOf(
            "updated" to AttributeSpec("updated", ValueFormat.TIME)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "duration", "workTime" to false)
        )
    )

    /**
     * Cost is Rate times the calendar hours of remaining estimate plus time spent. A rate of 50
     * with 3h spent and 1h remaining gives 200. The rate comes from the assignee's "Hourly Rate"
     * user property, read through a nested assignee spec. The params request a distinct sum as the
     * aggregate, and no displayFormat is given.
     */
    private fun assigneeCost() = FormulaPreset(
        "assignee-cost",
        helper.i18n.getText("s.w.formula.preset.time.cost-assignee"),
        helper.i18n.getText("s.w.formula.preset.time.cost-assignee.description"),
        """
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
                  Rate * CALENDAR_HOURS(Total_Time)""".trimIndent(),
        """if(and(assignee,rate),with total_time=sum(remainingestimate,timespent):if(gt(total_time,0),mul(rate,calendar_hours(total_time))))""",
        mapOf(
            "assignee" to AttributeSpec("assignee", ValueFormat.TEXT),
            "remainingestimate" to AttributeSpec("timeestimate", ValueFormat.DURATION),
            "timespent" to AttributeSpec("timespent", ValueFormat.DURATION),
            "rate" to AttributeSpec("user-property", ValueFormat.TEXT, mapOf(
                "userKey" to mapOf("id" to "assignee", "format" to "text"),
                "propertyName" to "Hourly Rate"
            ))
        ),
        mapOf(
            "aggregate" to "sum", "distinct" to true
        )
    )

    /**
     * Keeps the issue links whose type is "blocks", whose destination is the current item and
     * whose source has no resolution, then maps each kept link to its source. The result is the
     * list of unresolved blocking items.
     */
    private fun unresolvedBlockers() = FormulaPreset(
        "unresolved-blockers",
        helper.i18n.getText("s.w.formula.preset.unresolved-blockers"),
        helper.i18n.getText("s.w.formula.preset.unresolved-blockers.description"),
        """
            /* Displays all issues that block the current issue
               and are unresolved.
            */
            issueLinks
              .FILTER($.type = "blocks" AND $.destination = this AND !$.source.resolution)
              .source""".trimIndent(),
        """access(filter(issuelinks,and(eq(access($,"type"),"blocks"),eq(access($,"destination"),this),not(access(access($,"source"),"resolution")))),"source")""",
        mapOf(
            "issuelinks" to AttributeSpec("issuelinkobjects", ValueFormat.ANY),
            // get "this" item, i.e. the current item for which we are looking for dependencies
            "this" to AttributeSpec("item", ValueFormat.ANY)
        )
    )

    /**
     * Chooses one of three wiki-markup panels from the time-tracking progress, which counts the
     * item itself and treats resolved items as complete. For example, progress 0.5 is not above
     * 0.7 but is above 0.3, so it renders "OK". The Kotlin ${'"'} and ${'$'} escapes put literal
     * triple quotes and dollar signs into the formula, so the formula language sees a quoted
     * template with $bgColor-style interpolation. The normalized form spells the same template out
     * as concat(). The padding value differs per status, and the result is displayed as wiki
     * markup.
     */
    private fun itemHealth() = FormulaPreset(
        "item-health",
        helper.i18n.getText("s.w.formula.preset.item-health"),
        helper.i18n.getText("s.w.formula.preset.item-health.description"),
        """
            /* Shows item health state based on 
               issues progress by time tracking.
            */

            /* User function that formats health status
               using wiki markup.
            */
            WITH renderStatus(bgColor, iconId, status, padding) =
              ""${'"'}{panel:borderStyle=solid|borderColor=white|bgColor=#${'$'}bgColor}!https://assets.example/.files/weath_${'$'}iconId.png|width=20,height=20!!https://assets.example/.files/Spacer.gif|width=${'$'}padding!{color:white}*${'$'}status*{color}!https://assets.example/.files/Spacer.gif|width=${'$'}padding!{panel}""${'"'} :

            IF progress > 0.7 :
              renderStatus("59B161", "icn-01", "Great", 12)
            ELSE IF progress > 0.3 :
              renderStatus("FFAF00", "icn-02", "OK", 21)
            ELSE :
              renderStatus("EF4B59", "icn-03", "At Risk", 7)""".trimIndent(),
        """with renderstatus=(bgcolor,iconid,status,padding)->concat("{panel:borderStyle=solid|borderColor=white|bgColor=#",bgcolor,"}!https://assets.example/.files/weath_",iconid,".png|width=20,height=20!!https://assets.example/.files/Spacer.gif|width=",padding,"!{color:white}*",status,"*{color}!https://assets.example/.files/Spacer.gif|width=",padding,"!{panel}"):if(gt(progress,0.7),renderstatus("59B161","icn-01","Great",12),if(gt(progress,0.3),renderstatus("FFAF00","icn-02","OK",21),renderstatus("EF4B59","icn-03","At Risk",7)))""",
        mapOf(
            "progress" to AttributeSpec("progress", ValueFormat.NUMBER, mapOf(
                "basedOn" to "timetracking", "includeSelf" to true, "resolvedComplete" to true
            ))
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "wiki")
        )
    )

    /**
     * For each item in the sub-tree, takes the timestamp of its last history change to the sprint
     * field. It adds 1 when that timestamp is later than the start date of the item's highest
     * sprint value from UMAX. Items with no sprint change contribute nothing.
     */
    private fun tasksSinceSprint(sprintSpec: AttributeSpec<String>) = FormulaPreset(
        "tasks-since-sprint",
        helper.i18n.getText("s.w.formula.preset.tasks-since-sprint"),
        helper.i18n.getText("s.w.formula.preset.tasks-since-sprint.description"),
        """
            /* Calculates the number of tasks added
               since the last sprint began.
            */

            SUM {
              IF history.changes
                .FILTER($.field = "sprint")
                .LAST()
                .changeGroup.timestamp > sprint.UMAX().startDate : 1
            }""".trimIndent(),
        """sum{if(gt(access(access(last(filter(access(history,"changes"),eq(access($,"field"),"sprint"))),"changegroup"),"timestamp"),access(umax(sprint),"startdate")),1)}""",
        mapOf(
            "history" to AttributeSpec("history", ValueFormat.ANY),
            "sprint" to sprintSpec
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "number", "rounding" to 0)
        )
    )

    /**
     * Pairs each change of the flagged field to "Impediment" with the change back to an empty
     * value at the same index. It sums the off time minus the on time, using NOW() when no
     * matching off change exists. Example: flagged at 10:00, cleared at 12:00, flagged again at
     * 20:00 and still set at 25:00 gives 2h + 5h = 7h. Items that were never flagged get no value.
     */
    private fun timeFlagged() = FormulaPreset(
        "time-flagged",
        helper.i18n.getText("s.w.formula.preset.time-flagged"),
        helper.i18n.getText("s.w.formula.preset.time-flagged.description"),
        """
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
                .SUM()""".trimIndent(),
        """with flag_change_times=value->access(access(filter(filter(access(history,"changes"),eq(access($,"field"),"flagged")),eq(access($,"to"),value)),"changegroup"),"time"):with flag_on_times=flag_change_times("Impediment"):with flag_off_times=flag_change_times(""):if(gt(size(flag_on_times),0),with now=now():sum(map(indexes(flag_on_times),index->minus(default(get(flag_off_times,index),now),get(flag_on_times,index)))))""",
        mapOf(
            "history" to AttributeSpec("history", ValueFormat.ANY)
        ),
        mapOf(
            "displayFormat" to mapOf("type" to "duration", "workTime" to false)
        )
    )

    /**
     * Finds a story points field by display name rather than by id, so it works whatever custom
     * field id the instance assigned. Returns null when no field matches.
     */
    private fun getStoryPointsSpec(): AttributeSpec<Number>? {
        // Only fields navigable for helper.user are searched, so the result can differ between
        // users.
        val fields: Set<NavigableField> = fieldManager.getAvailableNavigableFields(helper.user)
        // If several fields normalize to the same name, the first one in the set's iteration order
        // wins.
        val field: NavigableField? = fields.firstOrNull {
            // Lowercases with a fixed US locale and drops every non letter or digit character, so
            // "Story Points", "story-points" and "StoryPoints" all become "storypoints".
            it.name.lowercase(Locale.US).filter { c -> c.isLetterOrDigit() } == "storypoints"
        }
        // Converts the matched field id to an attribute spec read as a number, which the WSJF and
        // work ratio formulas then divide and sum.
        return field?.let { AttributeUtil.convertIssueFieldIdToAttributeSpec(it.id, ValueFormat.NUMBER) }
    }

    /**
     * Returns null when the agile integration exposes no sprint custom field. getPresets then
     * leaves out the sprint-based preset.
     */
    private fun getSprintSpec(): AttributeSpec<String>? {
        // The sprint field is read as text.
        return ghIntegration.sprintCustomField?.let { AttributeUtil.convertIssueFieldIdToAttributeSpec(it.id, ValueFormat.TEXT) }
    }
}
