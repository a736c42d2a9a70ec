package com.alipay.mobilesdk.sportscore.api.config;

/**
 * 配置单元，包含的信息包括：model:机型，rom:ROM版本, content:配置内容
 */
public class ConfigModel$ConfigUnit
{
	/**
	 * Fields start as empty strings, so a unit that was never filled prints without nulls.
	 */
	public String model = "";
	public String rom = "";
	public String content = "";

	@Override
	public String toString()
	{
		// Prints as "ConfigUnit{ model: X, rom: Y, content: Z }". A field set to null prints as
		// "null".
		StringBuilder builder = new StringBuilder("ConfigUnit");
		builder.append("{ ");
		builder.append("model: ").append(model);
		builder.append(", rom: ").append(rom);
		builder.append(", content: ").append(content);
		builder.append(" }");

		return builder.toString();
	}
}
