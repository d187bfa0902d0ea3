/*
 * Builds estimate providers and duration converters from EstimationSettings. The
 * CustomEstimateFormat picks the converter: duration text, a number scaled by a milliseconds
 * factor from the time-tracking config, or story points mapped through a coefficient and value
 * ranges. Default estimates come from the settings, and if reading one throws, a value from the
 * base config is used instead, built with a one-day duration taken from hoursPerDay. Each provider
 * gets an updater from updaterFactory, and the delegating provider wraps one time-tracking
 * provider and one custom-estimate provider, with parametersMerger combining their update
 * parameters.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.config.newBaseConfig
import com.almworks.structure.gantt.config.IncorrectAttributeException
import com.almworks.structure.gantt.estimate.converter.CustomFieldDurationConverter
import com.almworks.structure.gantt.estimate.converter.NumberFieldDurationConverter
import com.almworks.structure.gantt.estimate.converter.StoryPointsDurationConverter
import com.almworks.structure.gantt.estimate.converter.TextFieldDurationConverter
import com.almworks.structure.gantt.estimate.storypoint.StoryPointValueRangeFactory
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.annotations.PublicApi

import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.function.Supplier

import org.slf4j.LoggerFactory

/**
 * The type parameter is not used here except to pass it through to the merger, the updater factory
 * and the providers they build.
 */
@PublicApi
class EstimateProviderFactoryImpl<EstimateUpdateParameters>(
    private val i18n: I18nProvider,
    private val ttConfigProvider: Supplier<TimeTrackingConfig>,
    private val doubleConverter: DoubleConverter,
    private val durationHelper: GanttDurationHelper,
    private val ganttDarkFeatures: GanttDarkFeatures,
    private val parametersMerger: EstimateUpdateParametersMerger<EstimateUpdateParameters>,
    private val updaterFactory: EstimateUpdaterFactory<EstimateUpdateParameters>
) : AbstractConfigDependentProviderFactory<EstimateProvider<EstimateUpdateParameters>>(), EstimateProviderFactory<EstimateUpdateParameters> {
    private val logger = LoggerFactory.getLogger(EstimateProviderFactoryImpl::class.java)

    /**
     * Created once per factory and shared by every story-points converter this instance builds.
     */
    private val storyPointValueRangeFactory = StoryPointValueRangeFactory()

    /**
     * Both inner providers are built right away, so the IncorrectAttributeException from
     * createCEProvider also comes out of this call when no custom estimate spec is set.
     */
    override fun createDelegatingProvider(settings: EstimationSettings): DelegatingEstimateProvider<EstimateUpdateParameters> {
        return DelegatingEstimateProvider(
            settings,
            parametersMerger,
            createTTProvider(settings),
            createCEProvider(settings)
        )
    }

    override fun createTTProvider(settings: EstimationSettings): EstimateProvider<EstimateUpdateParameters> {
        return TimeTrackingEstimateProvider(
            settings,
            updaterFactory.timeTracking(settings),
            readDefaultTimeTrackingEstimateSafe(settings)
        )
    }

    override fun createCEProvider(settings: EstimationSettings): EstimateProvider<EstimateUpdateParameters> {
        // A missing spec has no fallback here and is reported under the given i18n key, unlike the
        // default estimates, which fall back quietly.
        val spec = settings.readCustomEstimateSpec()
            ?: throw IncorrectAttributeException("s.gantt.config.custom-estimate-incorrect", null)
        return getCustomEstimateProvider(settings, spec, settings.readCustomEstimateFormat())
    }

    override fun createFixedDurationProvider(settings: EstimationSettings): FixedDurationProvider<EstimateUpdateParameters> {
        val spec = settings.readFixedDurationSpec()
        val estimateFormat = settings.readFixedDurationFormat()
        // A missing spec or the story-points format both lead to the unconfigured provider below.
        if (spec != null && estimateFormat != CustomEstimateFormat.STORY_POINTS) {
            // Duration strings are read as HTML values, and every numeric duration format is read
            // as NUMBER.
            val formattedSpec = when (estimateFormat) {
                CustomEstimateFormat.DURATION_STRING -> spec.`as`(ValueFormat.HTML)
                else -> spec.`as`(ValueFormat.NUMBER)
            }
            val converter = getCustomFieldDurationConverter(settings, settings.readFixedDurationFormat())
            val updater = updaterFactory.fixedDuration(settings, converter)
            return FixedDurationProviderImpl(converter, formattedSpec, updater)
        }
        return UnconfiguredFixedDurationProvider(i18n.forCurrentUser())
    }

    override fun <T> getCustomFieldDurationConverter(settings: EstimationSettings, format: CustomEstimateFormat<T>): CustomFieldDurationConverter<T> {
        // Each branch's cast relies on the format's T matching the value type its converter takes,
        // for example text for DURATION_STRING.
        @Suppress("UNCHECKED_CAST")
        return when (format) {
            CustomEstimateFormat.DURATION_STRING -> TextFieldDurationConverter(durationHelper) as CustomFieldDurationConverter<T>
            CustomEstimateFormat.DURATION_DAYS,
            CustomEstimateFormat.DURATION_HOURS,
            CustomEstimateFormat.DURATION_MINUTES,
            CustomEstimateFormat.DURATION_SECONDS,
            CustomEstimateFormat.DURATION_MILLISECONDS -> {
                // The factor is read from the current time-tracking config on each call, so a
                // config change affects converters built later.
                val mulFactor = ttConfigProvider.get().getMillisecondsFactor(format)
                NumberFieldDurationConverter(doubleConverter, mulFactor) as CustomFieldDurationConverter<T>
            }
            else -> {
                val coefficient = settings.readCoefficient()
                val valueRange = storyPointValueRangeFactory.fromConfig(settings.readValueRanges())
                StoryPointsDurationConverter(doubleConverter, valueRange, coefficient) as CustomFieldDurationConverter<T>
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> getCustomEstimateProvider(
        settings: EstimationSettings,
        spec: AttributeSpec<*>,
        estimateFormat: CustomEstimateFormat<T>
    ): CustomFieldEstimateProvider<T, EstimateUpdateParameters> = when (estimateFormat) {
        // All six duration formats share the generic path and the custom-estimate default, and any
        // other format is treated as story points.
        CustomEstimateFormat.DURATION_STRING,
        CustomEstimateFormat.DURATION_DAYS,
        CustomEstimateFormat.DURATION_HOURS,
        CustomEstimateFormat.DURATION_MINUTES,
        CustomEstimateFormat.DURATION_SECONDS,
        CustomEstimateFormat.DURATION_MILLISECONDS -> getCustomFieldEstimateProvider(settings, spec, estimateFormat, readDefaultCustomEstimateSafe(settings))
        else -> getStoryPointsEstimateProvider(settings, spec) as CustomFieldEstimateProvider<T, EstimateUpdateParameters>
    }

    private fun getStringValueFromBaseConfig(key: String): String {
        // The hours per day are turned into milliseconds, for example 8 hours gives 3,600,000 × 8
        // = 28,800,000.
        val oneDayDuration = (TimeUnit.HOURS.toMillis(1) * ttConfigProvider.get().hoursPerDay).toLong()
        // The value under the key must be a String, or the cast throws ClassCastException.
        return newBaseConfig(oneDayDuration.toString())[key] as String
    }

    /**
     * Only exceptions from the supplier are caught, so if the base config value fails to parse in
     * the converter, that exception reaches the caller.
     */
    private fun <T> readSafe(supplier: () -> T, baseConfigKey: String, converter: (String) -> T): T {
        return try {
            supplier()
        } catch (ex: Exception) {
            logger.warn("unable to read value from EstimationSettings, using \"$baseConfigKey\" from base config instead", ex)
            val defaultEstimate = getStringValueFromBaseConfig(baseConfigKey)
            converter(defaultEstimate)
        }
    }

    private fun readDefaultCustomEstimateSafe(settings: EstimationSettings): Duration {
        // The base config value is parsed as milliseconds, so a non-numeric string throws
        // NumberFormatException.
        return readSafe(settings::readDefaultCustomEstimate, "defaultEstimateCEms") { defaultEstimate ->
            Duration.ofMillis(defaultEstimate.toLong())
        }
    }

    private fun readDefaultTimeTrackingEstimateSafe(settings: EstimationSettings): Duration {
        return readSafe(settings::readTimeTrackingDefaultEstimate, "defaultEstimateTTms") { defaultEstimate ->
            Duration.ofMillis(defaultEstimate.toLong())
        }
    }

    private fun readStoryPointsDefaultEstimateSafe(settings: EstimationSettings): Double {
        // This default is a number of story points, not a duration, and
        // getStoryPointsEstimateProvider turns it into a Duration.
        return readSafe(settings::readStoryPointsDefaultEstimate, "defaultEstimateSP") { defaultEstimate ->
            defaultEstimate.toDouble()
        }
    }

    private fun <T> getCustomFieldEstimateProvider(
        settings: EstimationSettings,
        spec: AttributeSpec<*>,
        estimateFormat: CustomEstimateFormat<T>,
        defaultEstimate: Duration
    ): CustomFieldEstimateProvider<T, EstimateUpdateParameters> {
        val converter = getCustomFieldDurationConverter(settings, estimateFormat)
        // The spec is recast to the value format this estimate format expects, so the provider and
        // its updater read matching values.
        val castedSpec = spec.`as`(estimateFormat.attributeValueFormat)

        return CustomFieldEstimateProvider(
            castedSpec,
            settings,
            converter,
            defaultEstimate,
            updaterFactory.customField(castedSpec, converter),
            ganttDarkFeatures.maxCustomEstimate
        )
    }

    private fun getStoryPointsEstimateProvider(
        settings: EstimationSettings,
        spec: AttributeSpec<*>
    ): CustomFieldEstimateProvider<Number, EstimateUpdateParameters> {
        val converter = getCustomFieldDurationConverter(settings, CustomEstimateFormat.STORY_POINTS)
        val castedSpec = spec.`as`(ValueFormat.NUMBER)
        // The default in points goes through the same converter as field values, so the
        // coefficient and value ranges also shape the default duration.
        val defaultEstimate = converter.fromFieldValue(readStoryPointsDefaultEstimateSafe(settings))

        return CustomFieldEstimateProvider(
            castedSpec,
            settings,
            converter,
            defaultEstimate,
            updaterFactory.customField(spec, converter),
            ganttDarkFeatures.maxCustomEstimate
        )
    }
}
