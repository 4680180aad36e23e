/*
 * Draws reminder review data as a JFreeChart line chart of amounts over dates and keeps it in step
 * with a ReminderReviewTimeSeriesCollection. The constructor builds the renderer, the axes, the
 * plot, the chart and the panel once, in that order, and then registers this chart as a data
 * listener on the collection. Each later data update swaps the plot's dataset and recolours the
 * "Reminders" and "Actual" series by their current index. The renderer, balance axis and chart are
 * kept as fields, so the currency and title setters change the live chart in place rather than
 * rebuilding it.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.moneyforesight.AccountTimeSeries
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.chart.CustomDrawingSupplier
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review.ReminderReviewTimeSeriesCollection.GraphData
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import org.jfree.chart.ChartMouseEvent
import org.jfree.chart.ChartMouseListener
import org.jfree.chart.ChartPanel
import org.jfree.chart.JFreeChart
import org.jfree.chart.annotations.XYAnnotation
import org.jfree.chart.annotations.XYTextAnnotation
import org.jfree.chart.axis.Axis
import org.jfree.chart.axis.DateAxis
import org.jfree.chart.axis.NumberAxis
import org.jfree.chart.block.BlockBorder
import org.jfree.chart.labels.StandardXYToolTipGenerator
import org.jfree.chart.labels.XYToolTipGenerator
import org.jfree.chart.plot.XYPlot
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer
import org.jfree.chart.ui.TextAnchor
import org.jfree.data.time.Day
import org.jfree.data.time.TimeSeries

/**
 * Both axis label fonts grow by axisFontSizeIncreaseInPixels over their current size, and a
 * negative value shrinks them.
 */
class ReminderReviewChart(
	chartTitle: String, baseCurrencyType: CurrencyType,
	private val reminderReviewTimeSeriesCollection: ReminderReviewTimeSeriesCollection,
	val pelnoviaDateFormatter: PelnoviaDateFormatter,
	chartTitleFont: Font, axisFontSizeIncreaseInPixels: Int,
	chartPreferredSize: Dimension, chartMinimumSize: Dimension?)
	: ReminderReviewDataListener {

	/**
	 * Supplies every paint set here: chart, plot and legend backgrounds, text, borders and series
	 * colours.
	 */
	private val colors = MDColors.getSingleton()
	private val numberFormat2dp: NumberFormat = NumberFormat.getNumberInstance().apply {
		minimumFractionDigits = 2
		maximumFractionDigits = 2
	}
	/**
	 * Kept as a field so series colours and the tooltip generator can be changed after
	 * construction.
	 */
	private val lineRenderer: XYLineAndShapeRenderer
	private val balanceAxis: NumberAxis
	private val dateAxis: DateAxis
	private var plot: XYPlot
	internal val chart: JFreeChart
	val chartPanel: ChartPanel

	/**
	 * Uses the default title, JFreeChart's default title font, no axis font increase, a 100 by 300
	 * preferred size and no minimum size.
	 */
	constructor(baseCurrencyType: CurrencyType, reminderReviewTimeSeriesCollection: ReminderReviewTimeSeriesCollection,
	            pelnoviaDateFormatter: PelnoviaDateFormatter)
			: this(DEFAULT_CHART_TITLE, baseCurrencyType, reminderReviewTimeSeriesCollection, pelnoviaDateFormatter,
			JFreeChart.DEFAULT_TITLE_FONT, 0, Dimension(100, 300), null)

	init {
		lineRenderer = createLineRenderer(baseCurrencyType.getPrefix())
		balanceAxis = NumberAxis("Amount (" + baseCurrencyType.getIDString() + ")")
		dateAxis = DateAxis("Date").apply {
			isAutoRange = true
		}
		customiseAxis(balanceAxis, axisFontSizeIncreaseInPixels)
		customiseAxis(dateAxis, axisFontSizeIncreaseInPixels)
		// The plot starts with no dataset; one is set only when the collection reports data
		// through reminderDataUpdated.
		plot = XYPlot(null, dateAxis, balanceAxis, lineRenderer)
		val legend = true
		chart = JFreeChart(chartTitle, chartTitleFont, plot, legend)
		chart.backgroundPaint = colors.homepageSectionBG
		chartPanel = createChartPanel(chartPreferredSize, chartMinimumSize)
		// Registration comes last, so if the collection calls back at once, every field the
		// callback uses is already assigned.
		reminderReviewTimeSeriesCollection.addDataListener(this)
	}

	/**
	 * The dataset is swapped first, then each colour is looked up by series key in the collection;
	 * for example, if "Actual" sits at index 1, renderer series 1 gets graphData2.
	 */
	override fun reminderDataUpdated(data: GraphData) {
		createXYPlot(data)
		setSeriesColor("Reminders", colors.graphData1)
		setSeriesColor("Actual", colors.graphData2)
	}

	private fun setSeriesColor(seriesKey: String, seriesColor: Color) {
		val seriesIndex = reminderReviewTimeSeriesCollection.getSeriesIndex(seriesKey)

		// -1 means the key is not in the collection, and then no paint is set, so no series index
		// is touched.
		if (seriesIndex != -1) {
			lineRenderer.setSeriesPaint(seriesIndex, seriesColor)
		}
	}

	/**
	 * The two flags draw lines for each series without shapes at the data points.
	 */
	private fun createLineRenderer(currencyPrefix: String): XYLineAndShapeRenderer {
		val toolTipGenerator = createToolTipGenerator(currencyPrefix)
		return XYLineAndShapeRenderer(true, false).apply {
			// With auto-population off, every series uses the 3-pixel default stroke below instead
			// of a per-series stroke from the drawing supplier.
			autoPopulateSeriesStroke = false
			defaultStroke = BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL)
			defaultToolTipGenerator = toolTipGenerator
		}
	}

	private fun createToolTipGenerator(currencyPrefix: String): XYToolTipGenerator {
		// {0} is the series key, {1} the x value in the short date format, and {2} the y value
		// with exactly two decimals after the currency prefix, such as 1,234.50.
		val tooltipFormatString = "{0}: ({1}, $currencyPrefix {2})"
		val tooltipDateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
		val numberFormatter = NumberFormat.getInstance().apply {
			minimumFractionDigits = 2
			maximumFractionDigits = 2
		}
		return StandardXYToolTipGenerator(tooltipFormatString, tooltipDateFormat, numberFormatter)
	}

	/**
	 * Reuses the one plot created in init rather than building a new one, and returns that same
	 * instance; a new drawing supplier is installed on each update.
	 */
	private fun createXYPlot(data: GraphData): XYPlot {
		plot.dataset = data.timeSeriesCollection
		plot.drawingSupplier = CustomDrawingSupplier()
		// The domain crosshair is shown and may rest between data points at the x position the
		// panel reports, instead of snapping to the nearest item.
		plot.isDomainCrosshairLockedOnData = false
		plot.isDomainCrosshairVisible = true
		plot.backgroundPaint = colors.graphBGGradient
		return plot
	}

	private fun displayAnnotationsForCrosshair(plot: XYPlot, data: GraphData) {
		val crosshairXValue = plot.domainCrosshairValue

		if (crosshairXValue != 0.0) {
			@Suppress("UNCHECKED_CAST") val annotations = plot.annotations as List<XYAnnotation>
			annotations.forEach { plot.removeAnnotation(it) }
			val date = Date(crosshairXValue.toLong())
			displayDateAnnotation(plot, crosshairXValue, date)

			val day = Day(date)

			for (seriesItem in data.timeSeriesCollection.series) {
				val timeSeries = seriesItem as? TimeSeries ?: continue
				val balance = timeSeries.getDataItem(day).value as Double
				val balanceText = getAnnotationText(data, timeSeries, balance)
				XYTextAnnotation(balanceText, crosshairXValue, balance + 30).let {
					it.textAnchor = TextAnchor.BASELINE_LEFT
					it.paint = colors.defaultTextForeground
					plot.addAnnotation(it, false)
				}
			}
		}
	}

	private fun displayDateAnnotation(plot: XYPlot, crosshairXValue: Double, date: Date) {
		val dateLabel = pelnoviaDateFormatter.format(date)
		val upperBound = plot.getDataRange(balanceAxis).upperBound
		XYTextAnnotation(dateLabel, crosshairXValue, upperBound).let {
			it.paint = colors.defaultTextForeground
			plot.addAnnotation(it, false)
		}
	}

	private fun getAnnotationText(data: GraphData, timeSeries: TimeSeries, balance: Double): String =
			if (timeSeries is AccountTimeSeries.AccountCurrencyTimeSeries) {
				val currencyValue = timeSeries.convertRefToAccountCurrencyValue(balance)
				formatCurrency(currencyValue, timeSeries.getCurrencyType())
			} else {
				formatCurrency(balance, data.referenceCurrencyType)
			}

	private fun formatCurrency(amount: Double, currencyType: CurrencyType?): String {
		return buildString {
			currencyType?.let { append(it.prefix) }
			append(numberFormat2dp.format(amount))
			currencyType?.let { append(it.suffix) }
		}
	}

	/**
	 * Styles the legend only if the chart has one; the second run builds the panel whether or not
	 * a legend exists.
	 */
	private fun createChartPanel(preferredSize: Dimension, minimumSize: Dimension?) =
			chart.legend?.run {
				backgroundPaint = colors.defaultBackground
				setFrame(BlockBorder(colors.headerBorder))
				setItemPaint(colors.defaultTextForeground)
			}.run {
				ChartPanel(chart).apply {
					this.preferredSize = preferredSize
					this.minimumSize = minimumSize

					addChartMouseListener(object : ChartMouseListener {
						override fun chartMouseMoved(event: ChartMouseEvent) {}

						// Passes the panel's anchor point to the chart as a click, with the
						// rendering info from the last draw so the chart can find what lies at
						// that point.
						override fun chartMouseClicked(event: ChartMouseEvent) {
							val anchor = chartPanel.anchor
							val x = anchor.x.toInt()
							val y = anchor.y.toInt()
							chart.handleClick(x, y, chartPanel.chartRenderingInfo)
						}
					})
				}
			}

	/**
	 * The label becomes bold and sizeIncreaseInPixels larger; for example, a 12-point label with
	 * an increase of 2 becomes 14-point bold. Tick labels keep their font and only take the
	 * colour.
	 */
	private fun customiseAxis(axis: Axis, sizeIncreaseInPixels: Int) {
		val labelFont = axis.labelFont
		val labelFontSize = labelFont.size
		axis.labelFont = labelFont.deriveFont(Font.BOLD, (labelFontSize + sizeIncreaseInPixels).toFloat())
		axis.tickLabelPaint = colors.defaultTextForeground
		axis.labelPaint = colors.defaultTextForeground
	}

	/**
	 * Changes only the axis label and the tooltip prefix in place; series data and colours stay as
	 * they are.
	 */
	fun updateDisplayCurrency(displayCurrencyType: CurrencyType) {
		balanceAxis.setLabel("Balance (" + displayCurrencyType.getIDString() + ")")
		val currencyPrefix = displayCurrencyType.getPrefix()
		lineRenderer.defaultToolTipGenerator = createToolTipGenerator(currencyPrefix)
	}

	/**
	 * Builds the title from the date returned by DateUtil.getStrippedDateInt() to futureDate, both
	 * formatted by pelnoviaDateFormatter, and replaces any earlier title.
	 */
	fun updateChartTitle(futureDate: Int) {
		val startDate = DateUtil.getStrippedDateInt()
		val startDateString = pelnoviaDateFormatter.format(startDate)
		val futureDateString = pelnoviaDateFormatter.format(futureDate)
		chart.setTitle("Reminder Review Chart  (" + startDateString + " to " + futureDateString + ")")
	}

	/**
	 * Replaces the whole title, including any date range set by updateChartTitle.
	 */
	fun setChartTitle(title: String) {
		chart.setTitle(title)
	}

	companion object {
		private const val DEFAULT_CHART_TITLE = "Reminder Review Chart"
	}
}
