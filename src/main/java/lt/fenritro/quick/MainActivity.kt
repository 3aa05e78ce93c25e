/*
 * Shows the server's task list, saves a new task typed into the input, and toggles a task's done
 * state on tap. Each change awaits its request, shows the reply as a toast and then calls
 * loadTasks. loadTasks replaces the tasks field and the list adapter together, so row positions
 * and list entries stay in step.
 */
package lt.fenritro.quick

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import lt.fenritro.quick.api.ApiClient
import lt.fenritro.quick.api.SaveTaskRequest
import lt.fenritro.quick.api.TaskDto
import lt.fenritro.quick.databinding.ActivityMainBinding

/**
 * Užduotys: the server's task list; a typed task is saved, a tap on a task marks it done or
 * undone, and the list is read again after each change.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private var tasks: List<TaskDto> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "Užduotys"

        binding.btnAddTask.setOnClickListener { addTask() }
        // position indexes tasks directly, which works because loadTasks sets tasks and the
        // adapter from the same list.
        binding.tasksList.setOnItemClickListener { _, _, position, _ -> toggle(tasks[position]) }
        loadTasks()
    }

    private fun loadTasks() {
        lifecycleScope.launch {
            try {
                tasks = ApiClient.service.tasks().tasks.orEmpty()
                // Each row is a mark, the title and dateLabel, falling back to date and then to
                // nothing. For example, a done task "Call" with neither date shows "✔ Call · ".
                binding.tasksList.adapter = ArrayAdapter(
                    this@MainActivity,
                    android.R.layout.simple_list_item_1,
                    tasks.map { t -> "${if (t.done) "✔" else "○"} ${t.title} · ${t.dateLabel ?: t.date ?: ""}" },
                )
                binding.tasksStatus.text = "Užduočių: ${tasks.size}"
            } catch (e: Exception) {
                // On failure the previous tasks and adapter stay, so taps still toggle the old
                // rows.
                binding.tasksStatus.text = "Klaida: ${e.message}"
            }
        }
    }

    private fun addTask() {
        val text = binding.taskInput.text?.toString()?.trim().orEmpty()
        if (text.isBlank()) {
            Toast.makeText(this, "Įveskite užduoties tekstą", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.saveTask(SaveTaskRequest(tekstas = text))
                // The input is cleared only on success, so a failed save keeps the text for
                // another try.
                if (response.success) binding.taskInput.setText("")
                // The server's message comes first, then its error, then a generic word chosen by
                // success.
                toast(response.message ?: response.error ?: if (response.success) "Išsaugota" else "Nepavyko")
                loadTasks()
            } catch (e: Exception) {
                toast(e.message ?: "Nepavyko")
            }
        }
    }

    private fun toggle(task: TaskDto) {
        lifecycleScope.launch {
            try {
                val response = ApiClient.service.toggleTask(task.id)
                toast(response.message ?: response.error ?: if (response.success) "Pakeista" else "Nepavyko")
                loadTasks()
            } catch (e: Exception) {
                toast(e.message ?: "Nepavyko")
            }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
