package com.fendabex.peltevex;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.os.ParcelFileDescriptor;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side stand-in of the Android print framework (the print spooler), which Robolectric lacks.
 * It binds a print service as the system does, through the IPrintService binder that the service's
 * onBind returns, and answers the service's calls on the hidden IPrintServiceClient: printers that
 * a discovery session adds are recorded, the one job's info and PDF data are handed out, and the
 * states the service sets on it are recorded.
 */
class PrintFramework {

	final List<PrinterInfo> printers = new ArrayList<>();
	final List<Integer> states = new ArrayList<>();
	String error;
	final IPrintService service;
	private PrintJobInfo job;
	private byte[] pdf;

	PrintFramework(PrintService printService) throws Exception {
		service = IPrintService.Stub.asInterface(printService.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
		service.setClient((IPrintServiceClient) Proxy.newProxyInstance(IPrintServiceClient.class.getClassLoader(),
				new Class<?>[] { IPrintServiceClient.class }, (proxy, method, args) -> answer(method, args)));
	}

	/** Queues a job for the service, as the spooler does once the user presses print. */
	void queue(PrintJobInfo info, byte[] data) throws Exception {
		job = info;
		pdf = data;
		service.onPrintJobQueued(info);
	}

	@SuppressWarnings("unchecked")
	private Object answer(Method method, Object[] args) throws Exception {
		switch (method.getName()) {
			case "onPrintersAdded":
				printers.addAll(((ParceledListSlice<PrinterInfo>) args[0]).getList());
				return null;
			case "getPrintJobInfo":
				return job;
			case "setPrintJobState":
				states.add((Integer) args[1]);
				error = (String) args[2];
				return true;
			case "writePrintJobData":
				// The service reads the other end of this pipe; the caller closes this end.
				new FileOutputStream(((ParcelFileDescriptor) args[0]).getFileDescriptor()).write(pdf);
				return null;
			default:
				return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
		}
	}
}
