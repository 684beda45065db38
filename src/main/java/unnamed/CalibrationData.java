package unnamed;

import com.dornelia.config.DeviceConfig;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Represents the calibration data for a sensor: one or two calibration points with linear interpolation.
 */
public final class CalibrationData {

	public final CalibrationKey key;
	public boolean valid;
	public int rawLow;
	public double calibratedLow;
	public int rawHigh;
	public double calibratedHigh;
	public double slope;
	// We store the original line that created this instance.
	public String line;
	private final String filePrefix;
	private final int sensorType;

	/**
	 * The static block creates this directory once, when the class is first loaded.
	 */
	public static final String CALIBRATION_DIR = "file:///A:/factory_calibration/";

	static {
		FileUtils.createDirectory(CALIBRATION_DIR);
	}

	/** Create calibration data for the given key and sensor. */
	public CalibrationData(CalibrationKey calibrationKey, int sensorType) {
		this.valid = false;
		this.key = calibrationKey;
		this.filePrefix = buildFilePrefix(calibrationKey);
		this.sensorType = sensorType;
		this.line = "";
	}

	/**
	 * Parse and save a line with a calibration definition.
	 * With only one calibration point, a slope of 1 is used.
	 */
	public final void parseLine(String text, UnitConverter converter) {
		// Store the original string
		this.line = text;

		Vector fields = HexFormat.split(text);
                this.valid = false;

                // With seven or more fields, fields 3 to 6 give two points and a slope; e.g. (100,
                // 10.0) and (300, 30.0) give slope 20/200 = 0.1.
                if(fields.size()>=7) {

                    // Calibrated points are held in secondary units because calibrate() runs
                    // before the converter's toPrimary.
                    this.calibratedLow = Float.parseFloat((String)fields.elementAt(3));
                    this.calibratedLow = converter.toSecondary(this.calibratedLow);
                    this.rawLow = Integer.parseInt((String)fields.elementAt(4));
                    this.calibratedHigh = Float.parseFloat((String)fields.elementAt(5));
                    this.calibratedHigh = converter.toSecondary(this.calibratedHigh);
                    this.rawHigh = Integer.parseInt((String)fields.elementAt(6));
                    // Equal raw values divide by zero here, giving an infinite or NaN slope.
                    this.slope = (this.calibratedHigh-this.calibratedLow)/
                            (this.rawHigh-this.rawLow);
                    this.valid = true;
            }
            else if(fields.size()>=5) {

                this.calibratedLow = Float.parseFloat((String)fields.elementAt(3));
                this.calibratedLow = converter.toSecondary(this.calibratedLow);
                this.rawLow = Integer.parseInt((String)fields.elementAt(4));
                // Slope 1:1
                this.rawHigh = -1;
                this.calibratedHigh = -1;
                this.slope = 1;
                this.valid = true;
            }
            else {
                this.valid = false;
            }

	}

	/**
	 * Calibrate a raw input value using the configured calibration points.
	 */
	public final double calibrate(double rawValue) {

		if(!this.valid) {
			return rawValue;
		}
		double result = (rawValue-this.rawLow)*this.slope+this.calibratedLow;
		// Extended devices pass the result unclamped; others clamp it to 0 to 5000.
		if(DeviceConfig.isExtendedDevice()) {
			return result;
		}
		if(result<0) {
			return 0;
		}
		if(result>5000) {
			result = 5000;
		}
		return result;
	}

	/**
	 * Save this definition to a .ini file.
	 */
	public final void save() {

		Vector sections = new Vector();

		ConfigSection general = new ConfigSection("general");
		general.put("line", this.line);
		sections.addElement(general);

		ConfigSection calc = new ConfigSection("calculated");
		calc.put("Araw", this.rawLow);
		calc.put("Acalibed", this.calibratedLow);
		calc.put("Braw", this.rawHigh);
		calc.put("Bcalibed", this.calibratedHigh);
		calc.put("Cprecalc", this.slope);
		calc.put("valid", this.valid);
		sections.addElement(calc);

		String fileName = new StringBuffer()
			.append(CALIBRATION_DIR)
			.append(this.filePrefix)
			.append("_sen")
			.append(this.sensorType)
			.append(".ini").toString();
		Utils.writeSections(fileName, sections);
	}

	/**
	 * Load this definition from .ini file.
	 */
	public final void load() {

		String filePrefixStr = this.filePrefix;
		String fileName = new StringBuffer()
			.append(CALIBRATION_DIR).append(filePrefixStr).append("_sen")
			.append(this.sensorType).append(".ini").toString();
		// Fall back to the file without sensor suffix
		if(FileUtils.exists(fileName) == false) {

			fileName = new StringBuffer()
				.append(CALIBRATION_DIR).append(filePrefixStr).append(".ini").toString();
		}
		Vector sections = Utils.readSections(fileName);
		if(sections != null) {

			for(int iSect = 0; iSect < sections.size(); iSect++) {

				ConfigSection section = (ConfigSection)sections.elementAt(iSect);
				if(section.name.equals("general")) {
					this.line = section.getString("line", this.line);
				}
				else if(section.name.equals("calculated")) {
					this.rawLow = section.getInt("Araw", this.rawLow);
					this.calibratedLow = section.getDouble("Acalibed", this.calibratedLow);
					this.rawHigh = section.getInt("Braw", this.rawHigh);
					this.calibratedHigh = section.getDouble("Bcalibed", this.calibratedHigh);
					this.slope = section.getDouble("Cprecalc", this.slope);
					this.valid = section.getBoolean("valid", this.valid);
				}
			}
		}
	}

	/**
	 * Delete all calibration files matching the given key.
     */
    public static void eraseCalibration(CalibrationKey match) {

    	FileConnection dir = null;
    	try {

    		// Check if the directory exists or not
    		dir = (FileConnection)Connector.open(CalibrationData.CALIBRATION_DIR, Connector.READ);
    		if(dir.exists() == false) {
    			return;
    		}
    		System.out.println("@AC: erase - src="+match.toString()+" filter="+CalibrationData.buildFilePrefix(match));
    		// The match is a prefix pattern, so it covers both per-sensor files and the file
    		// without a sensor suffix, but also other keys whose index starts with the same
    		// digits (1 and 10); those are skipped.
    		String prefix = CalibrationData.buildFilePrefix(match);
    		Enumeration fileList = dir.list(prefix + "*", false);
    		while(fileList.hasMoreElements()) {

    			String fileName = (String)fileList.nextElement();
    			System.out.println("@AC: erase -   name="+fileName);
    			if(fileName.endsWith("/")
    					|| !(fileName.startsWith(prefix + "_sen") || fileName.equals(prefix + ".ini"))) {
    				continue;
    			}
    			FileUtils.deleteFile(dir.getURL()+fileName);
    		}
    		System.out.println("@AC: erase - end");
    	}catch(Exception ex) {
    		// do nothing
    	}finally {
    		if(dir != null) {
    			try {
    				dir.close();
    			}catch(Exception ex) {
    				// do nothing
    			}
    		}
    	}
    }

    private static String buildFilePrefix(CalibrationKey key) {

		return new StringBuffer().append("m").append(key.busType)
			.append("_s").append(key.channelIndex)
			.append("_k").append(key.kind)
			.append("_").append(key.index).toString();
	}
}
